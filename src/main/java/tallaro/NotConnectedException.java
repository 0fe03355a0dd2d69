/*
 * Checked exception declared by worker calls such as prepareForProcess and storeBackupCopy; the
 * constructors forward message and cause to Exception.
 */
package tallaro;

public class NotConnectedException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotConnectedException() {
    }

    public NotConnectedException(String message) {
        super(message);
    }

    public NotConnectedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotConnectedException(Throwable cause) {
        super(cause);
    }
}
