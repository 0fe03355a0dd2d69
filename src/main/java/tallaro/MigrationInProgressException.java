/*
 * Checked exception declared by sendMessages, pollMessages, syncUp and syncDown of the
 * process-server interface; constructors forward message and cause to Exception unchanged.
 */
package tallaro;

public class MigrationInProgressException extends Exception {

    private static final long serialVersionUID = 1L;

    public MigrationInProgressException() {
        super();
    }

    public MigrationInProgressException(String message) {
        super(message);
    }

    public MigrationInProgressException(String message, Throwable cause) {
        super(message, cause);
    }

    public MigrationInProgressException(Throwable cause) {
        super(cause);
    }
    
}
