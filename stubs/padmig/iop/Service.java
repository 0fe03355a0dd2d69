// Stand-in for PadMig (no registry serves it): the remote service that receives migrated executions.
package padmig.iop;

import padmig.lib.StackFrame;
import padrmi.PpRemote;
import padrmi.exception.PpException;

public interface Service extends PpRemote {
    void continueAsyncExecution(StackFrame frame) throws PpException;
}
