/*
 * Checked exception that adds no state of its own; each of its four constructors passes message
 * and cause straight to Exception.
 */
package tallaro;

public class MigrationExpectedException extends Exception {

    private static final long serialVersionUID = 1L;

    public MigrationExpectedException() {
        super();
    }

    public MigrationExpectedException(String message) {
        super(message);
    }

    public MigrationExpectedException(String message, Throwable cause) {
        super(message, cause);
    }

    public MigrationExpectedException(Throwable cause) {
        super(cause);
    }
    
}
