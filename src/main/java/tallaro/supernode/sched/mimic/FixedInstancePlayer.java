/*
 * Replays a fixed array of timed events against one shared scheduler in real time, treating each
 * time unit as one second. The constructor loads the events into a priority queue ordered by time.
 * run() then waits out the gap to the earliest event, advances now, and executes that event with
 * the static listener and scheduler. An exception from one event is printed and the loop goes on.
 */
package tallaro.supernode.sched.mimic;

import java.util.PriorityQueue;
import java.util.logging.Logger;

import tallaro.supernode.sched.Scheduler;

/**
 * This class plays back a fixed list of events (think automated test sequence).
 * 
 */
public class FixedInstancePlayer extends Thread {
	Logger log = Logger
			.getLogger("aeolus.pubwcl.sched.InstancePlayer.Fixed");
	PriorityQueue<Event> events;
	double now = 0;
	static GUISchedulerListener listener = new GUISchedulerListener();
	static Scheduler sched = new LoadBalancingScheduler(listener);

	public FixedInstancePlayer(Event es[]) {
		events = new PriorityQueue<Event>();
		for (int i = 0; i < es.length; i++) {
			events.offer(es[i]);
		}
	}

	@Override
	public void run() {
		try {
			while (!events.isEmpty()) {
				double next = events.peek().time;
				// The gap is in seconds and the cast truncates it. For example, going from 4 to
				// 4.1 gives 1000 times 0.0999…, which becomes 99 ms.
				Thread.sleep((long) (1000 * (next - now)));
				now = next;
				try {
					events.poll().execute(listener, sched);
				} catch (Exception ex) {
					System.err.println("error executing event:");
					ex.printStackTrace();
				}
			}
			// end of events: 
			return; 
		} catch (InterruptedException e) {

		}
	}
	
	public static void main(String args[]) {
		Event playme[] = new Event[] {
				new PeerJoin(1, "CPU #1", 1),
				new PeerJoin(4, "CPU #2", 1),
				new NewJob(4.1, 1, "ums", null, 12),
				new PeerSpeed(8, "CPU #1", 5)
		};
		listener.setSingletonScheduler(sched);
		new FixedInstancePlayer(playme).start();
	}
}
