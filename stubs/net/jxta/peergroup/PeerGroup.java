// Stand-in for JXTA (its network cannot start on this Java): a group of peers.
package net.jxta.peergroup;

public interface PeerGroup {
}
