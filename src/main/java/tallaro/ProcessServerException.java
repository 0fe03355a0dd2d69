package tallaro;

/**
 * exception that can be thrown by the process-server
 *
 */
public class ProcessServerException extends Exception {
    
    /** Version ID for serialization */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a ProcessServerException with no detail message.
     */
    public ProcessServerException() {
        // No message and no cause, so catch sites see only the class.
        super();
    }
    
    /**
     * Constructs a ProcessServerException with the specified detail message.
     *
     * @param   message the detail message.
     */
    public ProcessServerException(String message) {
        super(message);
    }
    
    /**
     * Constructs a ProcessServerException with the specified detail message and
     * cause.
     *
     * @param  message the detail message.
     * @param  cause the cause.
     */
    public ProcessServerException(String message, Throwable cause) {
        // Message and cause are independent, and either may be null.
        super(message, cause);
    }
    
    /**
     * Constructs a ProcessServerException with the specified cause and a
     * detail message of <code>(cause==null ? null : cause.toString())</code>
     * (which typically contains the class and detail message of <code>cause</code>).
     *
     * @param  cause the cause.
     */
    public ProcessServerException(Throwable cause) {
        // The message is taken from cause.toString(), so it names the cause's class.
        super(cause);
    }
    
}
