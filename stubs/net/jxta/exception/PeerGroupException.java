// Stand-in for JXTA (its network cannot start on this Java): a peer group could not be joined.
package net.jxta.exception;

public class PeerGroupException extends Exception {
    private static final long serialVersionUID = 1L;
}
