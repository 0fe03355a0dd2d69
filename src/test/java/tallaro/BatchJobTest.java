/*
 * Runs BatchJobInterface as a separate consumer process against a supernode and workers on
 * loopback, and checks its exit code and output for one successful job and four kinds of failure.
 * startGrid records the supernode process and its port in static fields; startWorker reads that
 * port, so a grid must be started before any worker. The class starts a two-worker grid once
 * before its tests and stops every peer afterwards. The assertions read the first character or
 * line of each run's output as the consumer's exit code, 0 for success and 1 for failure.
 */
package tallaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tallaro.bsp.BSP;
import tallaro.bsp.BSPProgram;

/**
 * A supernode and two workers on loopback; BatchJobInterface submits jobs to them. The programs
 * below are on the consumer's class path only, so the workers load them from its codebase.
 */
public class BatchJobTest {

	private static String consumerConf;

	public static class Throws implements BSPProgram {
		public void bspMain(BSP bsp, Serializable param) throws AbortedException {
			bsp.sync();
			// Only the last pid throws, and only after the first superstep, so the others are
			// already waiting in the second sync; with 3 processes that is pid 2, as the test
			// expects.
			if (bsp.getProcessId() == bsp.getNumberOfProcessors() - 1) throw new IllegalStateException("boom");
			bsp.sync();
		}
	}

	public static class Aborts implements BSPProgram {
		public void bspMain(BSP bsp, Serializable param) throws AbortedException {
			// Pid 0 aborts before the first sync, so the remaining pids are blocked in sync when
			// the job is ended.
			if (bsp.getProcessId() == 0) bsp.abort("stopped by the program");
			bsp.sync();
		}
	}

	/** the supernode and its port of the grid started last */
	public static Process supernode;
	private static String port;

	/** starts a supernode with the given scheduler and the given number of workers; returns the consumer's config */
	public static String startGrid(String scheduler, int workers) throws Exception {
		// Kept in a static field so that later startWorker calls join this grid rather than an
		// earlier one.
		port = "" + Peers.freePort();
		supernode = Peers.start("tallaro.supernode.Supernode", Peers.config("supernode.conf",
			"padrmi.port", port, "tallaro.debug", "true", "tallaro.supernode.scheduler", scheduler));
		// Workers are started only after the supernode's protocol server is up, so they have
		// something to connect to.
		Peers.awaitLine(supernode, "Creating PadRMI protocol server ... done", 30);
		for (int i = 0; i < workers; i++) startWorker(Files.createTempDirectory("backup").toString());
		awaitWorkers(workers);
		return Peers.config("consumer.conf", "tallaro.supernode.port", port);
	}

	/** starts a worker of the grid started last */
	public static Process startWorker(String backupDir) throws Exception {
		return Peers.start("tallaro.worker.Worker", Peers.config("tallaro-worker.conf", "tallaro.supernode.port", port,
			"tallaro.dir.backup", backupDir));
	}

	/** waits until the given number of workers have logged in */
	public static void awaitWorkers(int workers) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		// Splitting with limit -1 keeps trailing empty pieces, so n occurrences always give n+1
		// pieces, even when the phrase ends the output; for 2 workers the loop ends once 3 pieces
		// appear.
		while (Peers.output(supernode).split("logged in from", -1).length <= workers) {
			if (System.currentTimeMillis() > end) throw new AssertionError("workers did not log in:\n" + Peers.output(supernode));
			Thread.sleep(200);
		}
	}

	@BeforeClass
	public static void startPeers() throws Exception {
		consumerConf = startGrid("tallaro.supernode.sched.simple.SimpleScheduler", 2);
	}

	@AfterClass
	public static void stopPeers() {
		Peers.stopAll();
	}

	@Test
	public void ringRunsOnEveryProcess() throws Exception {
		String out = Peers.run(120, "tallaro.user.BatchJobInterface", consumerConf, "ring", "4", "tallaro.example.Ring");
		assertTrue(out, out.startsWith("0\n"));
		for (int pid = 0; pid < 4; pid++)
			assertTrue(out, out.contains("[" + pid + "] superstep 2: received " + (pid + 3) % 4 + " from " + (pid + 3) % 4));
		assertTrue(out, out.contains("job successfully completed"));
	}

	@Test
	public void classOfNeitherInterfaceIsRefused() throws Exception {
		// Passes the test class itself as the program, since it implements neither program
		// interface.
		String out = Peers.run(60, "tallaro.user.BatchJobInterface", consumerConf, "plain", "1", "tallaro.BatchJobTest");
		assertEquals(out, "1", out.substring(0, 1));
		assertTrue(out, out.contains("must either implement the tallaro.bsp.BSPProgram or tallaro.bsp.BSPMigratableProgram"));
		// the consumer's supernode registry, shut down at exit, prints nothing more
		assertFalse(out, out.contains("cannot connect to supernode"));
	}

	@Test
	public void programThatThrowsEndsTheJob() throws Exception {
		String out = Peers.run(120, "tallaro.user.BatchJobInterface", consumerConf, "throws", "3", "tallaro.BatchJobTest$Throws");
		assertEquals(out, "1", out.substring(0, 1));
		assertTrue(out, out.contains("job died on pid 2 because of: java.lang.IllegalStateException: boom"));
	}

	@Test
	public void programThatAbortsEndsTheJob() throws Exception {
		String out = Peers.run(120, "tallaro.user.BatchJobInterface", consumerConf, "aborts", "2", "tallaro.BatchJobTest$Aborts");
		assertEquals(out, "1", out.substring(0, 1));
		assertTrue(out, out.contains("job aborted on pid 0 because of: tallaro.AbortedException: stopped by the program"));
	}

	@Test
	public void submissionWithoutWorkersFails() throws Exception {
		// Starts a second grid with no workers; startGrid replaces the static supernode and port,
		// and the returned config points at the new port.
		String conf = startGrid("tallaro.supernode.sched.simple.SimpleScheduler", 0);
		String out = Peers.run(60, "tallaro.user.BatchJobInterface", conf, "ring", "2", "tallaro.example.Ring");
		assertEquals(out, "1", out.substring(0, 1));
		assertTrue(out, out.contains("NotEnoughWorkersException: no workers available"));
	}
}
