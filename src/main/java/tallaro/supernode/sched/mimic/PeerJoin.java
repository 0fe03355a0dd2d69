/*
 * Event that announces a new worker: the listener hears of the join first, a GUI listener also
 * receives the worker's speed, and then every scheduler passed in registers the worker.
 */
package tallaro.supernode.sched.mimic;

import tallaro.InternalException;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.Scheduler;
import tallaro.supernode.sched.StaticParameterContainer;

class PeerJoin extends Event {
	final String name;
	final double speed;

	public PeerJoin(double time, String name, double speed) {
		super(time);
		this.name=name;
		this.speed = speed;
	}

	@Override
	public void execute(MiniSchedulerListener listener, Scheduler... scheds) throws InternalException {
		listener.workerJoined(name);
		if (listener instanceof GUISchedulerListener) ((GUISchedulerListener) listener).workerLoadChanged(name, speed);
		for( Scheduler sched : scheds ) {
			// The static container is always built with 1; only the speed differs from peer to
			// peer.
			sched.workerJoined(name,new StaticParameterContainer(1), new DynamicParameterContainer(speed));
		}
	}
	
}
