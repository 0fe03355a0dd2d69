package tallaro;

/**
 * exception to indicate that a subroutine aborted because a complete node reset is in progress
 */
public class ResetInProgressException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResetInProgressException() {
        super();
    }

    public ResetInProgressException(String message) {
        super(message);
    }

    /**
     * Keeps the given throwable as cause, so its stack trace is printed below this one.
     */
    public ResetInProgressException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResetInProgressException(Throwable cause) {
        super(cause);
    }
    
}
