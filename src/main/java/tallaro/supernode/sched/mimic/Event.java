package tallaro.supernode.sched.mimic;

import tallaro.InternalException;
import tallaro.NotEnoughWorkersException;
import tallaro.supernode.sched.Scheduler;

/**
 * an event to be entered into the simulated time.
 * 
 */
class Event implements Comparable<Event> {
	final double time;

	public Event(double time) {
		this.time = time;
	}

	public void execute(MiniSchedulerListener p, Scheduler... s)
			throws InternalException, NotEnoughWorkersException {
	}

	/**
	 * 'less' means it's run 'earlier' as in floated towards 'now'
	 */
	public int compareTo(Event o) {
		// Only the sign of the difference is kept, so times 0.3 and 0.2 compare as 1 rather than
		// truncating to 0.
		return (int) Math.signum(time - o.time);
	}
}
