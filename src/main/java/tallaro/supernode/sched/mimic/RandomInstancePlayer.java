/*
 * Endless thread that feeds random events to a load-balancing scheduler and a GUI listener every
 * 1541 ms, stopping only when interrupted. Each round picks a machine index and, by a digit from 0
 * to 9, a new job (0–2), a join or leave (3–7) or a speed change (8–9). isThere records which
 * machines are present, so joins and leaves alternate per machine.
 */
package tallaro.supernode.sched.mimic;

import java.util.logging.Logger;

import tallaro.supernode.sched.Scheduler;

public class RandomInstancePlayer extends Thread {
	Logger log = Logger.getLogger("aeolus.pubwcl.sched.InstancePlayer.Random");

	double now = 0;
	static GUISchedulerListener listener = new GUISchedulerListener();
	static Scheduler scheduler = new LoadBalancingScheduler(listener);
	static final int MAX_NUMBER_MACHINES = 10;
	static int jobid = 0;
	boolean[] isThere = new boolean[MAX_NUMBER_MACHINES];

	@Override
	public void run() {		
		try {
			for(;;) {
				sleep(1541);
				
				
				// About one round in a hundred produces no event.
				if(Math.random()<0.99) {
					Event e = null;
					int machine = (int) (Math.random()* MAX_NUMBER_MACHINES);
					
					switch((int)(10*Math.random())) {
					case 0:case 1:case 2:
						// Gives between 1 and 8 processes.
						int procs = 1 + (int)(Math.random()*8);
						e = new NewJob(-0.0, ++jobid, "ums", "", procs);
						break;
					case 3:case 4:case 5:case 6:case 7:
						if(isThere[machine]) {
							e = new PeerLeft(-0.0, "CPU#" + machine);							
						} else {
							e = new PeerJoin(-0.0, "CPU#" + machine, 2*Math.random());							
						}
						isThere[machine] = !isThere[machine];
						break;
					default:
						// A speed change for an absent machine yields no event.
						if(isThere[machine]) {
							e = new PeerSpeed(-0.0, "CPU#" + machine, 2*Math.random());
						}
					}
					if( e!=null ) {
						try{
							e.execute(listener, scheduler);
						}catch (Exception e1) {
							System.err.println("error executing event:");
							e1.printStackTrace();
						}
					}
				}
			}
		} catch (InterruptedException e) {
			log.severe("terminating");
		}
		
	}

	public static void main(String[] args) {
		// The listener receives the scheduler before the thread can fire any event.
		listener.setSingletonScheduler(scheduler);
		new RandomInstancePlayer().start();
	}
}
