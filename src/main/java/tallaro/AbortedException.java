package tallaro;

/**
 * Will be thrown by the system to signal the bsp aborted which
 * might ocurr by a call to bsp.abort(...)
 *
 */
public class AbortedException extends Exception {
    
    /** Version ID for serialization */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a AbortedException with no detail message.
     */
    public AbortedException() {
        // Message and cause both stay null, so getMessage() returns null.
        super();
    }
    
    /**
     * Constructs a AbortedException with the specified detail message.
     *
     * @param   message the detail message.
     */
    public AbortedException(String message) {
        super(message);
    }
    
    /**
     * Constructs a AbortedException with the specified detail message and
     * cause.
     *
     * @param  message the detail message.
     * @param  cause the cause.
     */
    public AbortedException(String message, Throwable cause) {
        // Keeps the original throwable as cause, so its stack trace is printed after this one's.
        super(message, cause);
    }
    
    /**
     * Constructs a AbortedException with the specified cause and a
     * detail message of <code>(cause==null ? null : cause.toString())</code>
     * (which typically contains the class and detail message of <code>cause</code>).
     *
     * @param  cause the cause.
     */
    public AbortedException(Throwable cause) {
        // Passing null gives a null message and no cause.
        super(cause);
    }
    
}
