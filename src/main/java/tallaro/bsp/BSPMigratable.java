package tallaro.bsp;

import java.io.Serializable;

import padmig.lib.SaveStack;
import padmig.lib.StackFrame;

/**
 * interface that will be implemented by the bsp-class of a process that
 * can be migrated or restarted manually with the activation of the keep-alive-mode.<br/>
 * <br/>
 * methods of this interface MUST NOT be called while in sync-operation i.e. the thread of the
 * sync method that was called first MUST finish i.e. return from the method before any new
 * access to the object. Calling a method will not cause a compile time error!
 * 
 */
public interface BSPMigratable extends Serializable, BSP {

    /**
     * <b>will be called by the runtime don't use it in a program</b>
     */
    public void syncMig(StackFrame stackFrame) throws SaveStack;
    
    /**
     * <b>will be called by the runtime don't use it in a program</b>
     */
    public boolean mayMigrate(StackFrame stackFrame) throws SaveStack;

}
