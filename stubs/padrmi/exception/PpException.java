// Stand-in for PadRMI (no registry serves it): a failed remote call.
package padrmi.exception;

public class PpException extends Exception {
    private static final long serialVersionUID = 1L;

    public PpException(String message) {
        super(message);
    }

    public PpException(String message, Throwable cause) {
        super(message, cause);
    }
}
