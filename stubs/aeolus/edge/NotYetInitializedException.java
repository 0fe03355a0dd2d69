// Stand-in for the aeolus edge-peer library (no registry serves it): a service that is not started yet.
package aeolus.edge;

public class NotYetInitializedException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotYetInitializedException(String message) {
        super(message);
    }
}
