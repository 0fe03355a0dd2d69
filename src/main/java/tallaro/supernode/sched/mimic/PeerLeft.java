/*
 * Event that reports a worker's departure, first to the listener and then to each scheduler passed
 * in, in argument order.
 */
package tallaro.supernode.sched.mimic;

import tallaro.InternalException;
import tallaro.supernode.sched.Scheduler;

class PeerLeft extends Event {
	final String name;
	public PeerLeft(double time, String name) {
		super(time);
		this.name=name;
	}

	@Override
	public void execute(MiniSchedulerListener listener, Scheduler... scheds) throws InternalException {
		listener.workerLeft(name);
		for( Scheduler sched : scheds ) {
			sched.workerLeft(name);
		}
		
	}
	
}
