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
}
