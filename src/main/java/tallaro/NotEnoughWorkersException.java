package tallaro;

/**
 * will be thrown by the supernode if there are not enough idle worker-nodes
 *
 */
public class NotEnoughWorkersException extends Exception {
    
    /** Version ID for serialization */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a NotEnoughWorkersException with no detail message.
     */
    public NotEnoughWorkersException() {
        super();
    }
    
    /**
     * Constructs a NotEnoughWorkersException with the specified detail message.
     *
     * @param   message the detail message.
     */
    public NotEnoughWorkersException(String message) {
        // Only the message is set. getCause() stays null until initCause is called once.
        super(message);
    }
    
    /**
     * Constructs a NotEnoughWorkersException with the specified detail message and
     * cause.
     *
     * @param  message the detail message.
     * @param  cause the cause.
     */
    public NotEnoughWorkersException(String message, Throwable cause) {
        // Keeps the lower failure as cause, so its trace is printed under this one's.
        super(message, cause);
    }
    
    /**
     * Constructs a NotEnoughWorkersException with the specified cause and a
     * detail message of <code>(cause==null ? null : cause.toString())</code>
     * (which typically contains the class and detail message of <code>cause</code>).
     *
     * @param  cause the cause.
     */
    public NotEnoughWorkersException(Throwable cause) {
        // With a null cause the message is null as well.
        super(cause);
    }
    
}
