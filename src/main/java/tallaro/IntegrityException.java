package tallaro;

/**
 * can be thrown when there is something wrong with a job. e.g. the job does not exist
 *
 */
public class IntegrityException extends Exception {
    
    /** Version ID for serialization */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a IntegrityException with no detail message.
     */
    public IntegrityException() {
        // Without a message, the catching side can tell the failure only by the class name.
        super();
    }
    
    /**
     * Constructs a IntegrityException with the specified detail message.
     *
     * @param   message the detail message.
     */
    public IntegrityException(String message) {
        super(message);
    }
    
    /**
     * Constructs a IntegrityException with the specified detail message and
     * cause.
     *
     * @param  message the detail message.
     * @param  cause the cause.
     */
    public IntegrityException(String message, Throwable cause) {
        // Use this form when wrapping a lower failure, so its stack trace stays attached as cause.
        super(message, cause);
    }
    
    /**
     * Constructs a IntegrityException with the specified cause and a
     * detail message of <code>(cause==null ? null : cause.toString())</code>
     * (which typically contains the class and detail message of <code>cause</code>).
     *
     * @param  cause the cause.
     */
    public IntegrityException(Throwable cause) {
        super(cause);
    }
}
