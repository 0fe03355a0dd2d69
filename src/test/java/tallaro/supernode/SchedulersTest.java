package tallaro.supernode;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import tallaro.BatchJobTest;
import tallaro.Peers;

/**
 * The example job runs to its end with each scheduler named in the supernode's config.
 */
@RunWith(Parameterized.class)
public class SchedulersTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> schedulers() {
		return Arrays.asList(new Object[][] {
			{ "tallaro.supernode.sched.rnd.RandomScheduler", 3 },
			{ "tallaro.supernode.sched.mimic.LoadBalancingScheduler", 3 },
			// places one process per idle worker, so a job cannot have more processes than workers
			{ "tallaro.supernode.sched.mimic.TrivialScheduler", 2 },
			{ "tallaro.supernode.sched.dhht.DHHTScheduler", 3 },
			{ "tallaro.supernode.sched.dhs.DoubleHashingScheduler", 3 } });
	}

	private final String scheduler;
	private final int processes;

	public SchedulersTest(String scheduler, int processes) {
		this.scheduler = scheduler;
		this.processes = processes;
	}

	@After
	public void stopPeers() {
		Peers.stopAll();
	}

	@Test
	public void exampleCompletes() throws Exception {
		String conf = BatchJobTest.startGrid(scheduler, 2);
		String out = Peers.run(120, "tallaro.user.BatchJobInterface", conf, "ring", "" + processes, "tallaro.example.Ring");
		assertTrue(out, out.startsWith("0\n") && out.contains("job successfully completed"));
	}

	/** a job submitted after one of two workers logged out runs on the other one */
	@Test
	public void workerThatLeftGetsNoProcess() throws Exception {
		Assume.assumeTrue(scheduler.endsWith("RandomScheduler"));
		String conf = BatchJobTest.startGrid(scheduler, 1);
		Process gone = BatchJobTest.startWorker(Files.createTempDirectory("backup").toString());
		Peers.awaitLine(gone, "connected to supernode", 90);
		gone.destroy();
		gone.waitFor();
		String out = Peers.run(60, "tallaro.user.BatchJobInterface", conf, "ring", "6", "tallaro.example.Ring");
		assertTrue(out, out.startsWith("0\n") && out.contains("job successfully completed"));
	}
}
