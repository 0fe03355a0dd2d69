// Stand-in for PadRMI (no registry serves it): a remote call refused for its user and password.
package padrmi.exception;

public class PpAuthorizationException extends PpException {
    private static final long serialVersionUID = 1L;

    public PpAuthorizationException(String message) {
        super(message);
    }
}
