package tallaro.bsp;

import java.io.Serializable;

import padmig.lib.SaveStack;
import padmig.lib.StackFrame;

import tallaro.AbortedException;

/**
 * Base interface for migratable bsp-programs
 */
public interface BSPMigratableProgram extends Serializable {

    /**
     * Will be called once when the process is started.
     */
    public void bspMain(BSPMigratable bsp, Serializable param, StackFrame stackFrame) throws SaveStack, AbortedException;

}
