package tallaro.supernode.sched.mimic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tallaro.Peers;

public class TestSchedulerListenerTest {

	/** the load balancing scheduler starts all 18 processes of the nine jobs, and the program ends */
	@Test
	public void simulationStartsEveryProcessAndEnds() throws Exception {
		String out = Peers.run(60, "tallaro.supernode.sched.mimic.TestSchedulerListener");
		assertTrue(out, out.startsWith("0\n"));
		assertEquals(out, 18, out.split("TestSchedulerListener - startJob called", -1).length - 1);
	}

	/** the random player's window lists a CPU that joins with the speed its scheduler is given */
	@Test
	public void joinedCpuIsShownWithItsSpeed() throws Exception {
		GUISchedulerListener listener = new GUISchedulerListener();
		LoadBalancingScheduler scheduler = new LoadBalancingScheduler(listener);
		listener.setSingletonScheduler(scheduler);
		new PeerJoin(-0.0, "CPU#6", 0.3).execute(listener, scheduler);
		assertEquals(0.3, listener.speeds.get("CPU#6"), 0);
		listener.interrupt();
		listener.frame.dispose();
	}
}
