/*
 * When a migrated frame arrives, this service fires the arrival event first and then resumes the
 * frame on a minimum-priority thread.
 */
package tallaro.worker.re;

import padmig.iop.DefaultServiceImpl;
import padmig.lib.StackFrame;

public class MinPriorityMigServer extends DefaultServiceImpl {
	
	public MinPriorityMigServer() {
		super();
	}
	
	public void continueAsyncExecution(StackFrame frame) {
		deliverMigratableObjectArrivedEvent(frame);
		
		AsyncContinuation thread = new AsyncContinuation(this, frame);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

}
