package tallaro;

/**
 * Thrown when a peer fails internally, e.g. a scheduler or a remote start that went wrong.
 */
public class InternalException extends Exception {

    private static final long serialVersionUID = 1L;

    public InternalException(String message) {
        super(message);
    }

    public InternalException(String message, Throwable cause) {
        super(message, cause);
    }

    public InternalException(Throwable cause) {
        super(cause);
    }
}
