// Stand-in for PadMig (no registry serves it): the frame of a migrated execution, here the migrated object itself.
package padmig.lib;

import java.io.Serializable;

public class StackFrame implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Serializable object;

    public StackFrame(Serializable object) {
        this.object = object;
    }

    public Serializable getObject() {
        return object;
    }
}
