/*
 * Event that reports a worker's new speed: a GUI listener receives the speed value itself, any
 * other listener only the name; afterwards each scheduler receives the speed in a dynamic
 * container.
 */
package tallaro.supernode.sched.mimic;

import tallaro.InternalException;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.Scheduler;

class PeerSpeed extends Event {
	final String name;
	final double speed;

	public PeerSpeed(double time, String name, double speed) {
		super(time);
		this.name=name;
		this.speed = speed;
	}

	@Override
	public void execute(MiniSchedulerListener listener, Scheduler... scheds) throws InternalException {
		if (listener instanceof GUISchedulerListener) ((GUISchedulerListener) listener).workerLoadChanged(name, speed);
		else listener.workerLoadChanged(name);
		for( Scheduler sched : scheds ) {
			sched.workerLoadChanged(name,new DynamicParameterContainer(speed));
		}			
	}
	
}
