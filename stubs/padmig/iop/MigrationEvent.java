// Stand-in for PadMig (no registry serves it): an arrived migrated object and, on failure, the error.
package padmig.iop;

import java.io.Serializable;

public class MigrationEvent {
    private final Serializable object;
    private final Throwable error;

    public MigrationEvent(Serializable object, Throwable error) {
        this.object = object;
        this.error = error;
    }

    public Serializable getObject() {
        return object;
    }

    public Throwable getError() {
        return error;
    }
}
