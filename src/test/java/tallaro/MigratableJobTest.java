package tallaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The migratable example on grids of real peers: moved between workers at a scheduler's request,
 * a failed move, and a process restored from its backup after its worker was killed.
 */
public class MigratableJobTest {

	private static final String DHS = "tallaro.supernode.sched.dhs.DoubleHashingScheduler";

	@After
	public void stopPeers() {
		Peers.stopAll();
	}

	/** the lines of an undisturbed run of MigratableRing on n processes, sorted */
	private static List<String> expected(int n, int steps) {
		List<String> lines = new ArrayList<String>();
		for (int pid = 0; pid < n; pid++)
			for (int step = 0; step < steps; step++) {
				int from = (pid + n - 1) % n;
				lines.add("[" + pid + "] superstep " + step + ": received " + from + " from " + from + ", sum " + from * (step + 1));
			}
		Collections.sort(lines);
		return lines;
	}

	private static List<String> ringLines(String out) {
		List<String> lines = new ArrayList<String>();
		for (String line : out.split("\n"))
			if (line.matches("\\[\\d+\\] superstep .*")) lines.add(line);
		Collections.sort(lines);
		return lines;
	}

	private static String finish(Process job) throws Exception {
		if (!job.waitFor(240, TimeUnit.SECONDS)) throw new AssertionError("job did not end:\n" + Peers.output(job));
		return job.exitValue() + "\n" + Peers.output(job);
	}

	/**
	 * Starts two more workers as a job starts on the one worker of a grid and waits until the
	 * scheduler asks for a migration to one of them; returns them. A worker's login takes its
	 * two power measurements of 10 s each, so the job has long since been placed.
	 */
	private static List<Process> workersAskedFor() throws Exception {
		List<Process> workers = new ArrayList<Process>();
		for (int i = 0; i < 2; i++) workers.add(BatchJobTest.startWorker(Files.createTempDirectory("backup").toString()));
		Peers.awaitLine(BatchJobTest.supernode, "\nmigrating ", 120);
		return workers;
	}

	private static void kill(Process worker) {
		worker.descendants().forEach(ProcessHandle::destroyForcibly);
		worker.destroyForcibly();
	}

	@Test
	public void movedProcessesGoOnAtTheirNewWorker() throws Exception {
		String conf = BatchJobTest.startGrid(DHS, 1);
		Process job = Peers.start("tallaro.user.BatchJobInterface", conf, "mig", "4", "tallaro.example.MigratableRing", "60", "700");
		List<Process> workers = workersAskedFor();
		String out = finish(job);
		assertTrue(out, out.startsWith("0\n") && out.contains("job successfully completed"));
		assertEquals(expected(4, 60), ringLines(out));
		String moved = Peers.output(workers.get(0)) + Peers.output(workers.get(1));
		assertTrue(moved, moved.contains("process exited"));
	}

	@Test
	public void failedMigrationLeavesTheProcessWhereItIs() throws Exception {
		String conf = BatchJobTest.startGrid(DHS, 1);
		Process job = Peers.start("tallaro.user.BatchJobInterface", conf, "mig", "4", "tallaro.example.MigratableRing", "15", "3000");
		for (Process worker : workersAskedFor()) kill(worker);
		String out = finish(job);
		assertTrue(out, out.startsWith("0\n") && out.contains("job successfully completed"));
		assertEquals(expected(4, 15), ringLines(out));
		assertTrue(Peers.output(BatchJobTest.supernode).matches("(?s).*migration of process .* aborted.*"));
	}

	/**
	 * A keep-alive run of 3 processes on 3 workers whose worker of pid 1 is killed in superstep 2,
	 * after its backups were checked and, if asked, the copies of them removed; returns the folders
	 * of the other workers, then the job's exit code and output.
	 */
	private static List<String> killedWorkerRun(boolean removeCopies) throws Exception {
		String conf = BatchJobTest.startGrid("tallaro.supernode.sched.simple.SimpleScheduler", 0);
		List<Process> workers = new ArrayList<Process>();
		List<File> folders = new ArrayList<File>();
		for (int i = 0; i < 3; i++) {
			folders.add(Files.createTempDirectory("backup").toFile());
			workers.add(BatchJobTest.startWorker(folders.get(i).getPath()));
		}
		BatchJobTest.awaitWorkers(3);
		Process job = Peers.start("tallaro.user.BatchJobInterface", conf, "ka", "3", "tallaro.example.MigratableRing", "6", "1500");
		Peers.awaitLine(job, "superstep 1:", 90);
		int dead = 0;
		while (!Peers.output(workers.get(dead)).contains("pid 1] PORT")) dead++;
		int holders = 0;
		for (File folder : folders) {
			String[] names = folder.list();
			assertTrue(Arrays.toString(names), names.length <= 6);
			boolean holds = false;
			for (String name : names) {
				if (!name.startsWith("1-1-")) continue;
				holds = true;
				if (removeCopies) new File(folder, name).delete();
			}
			if (holds) holders++;
		}
		assertEquals(2, holders);
		kill(workers.get(dead));
		folders.remove(dead);
		String out = finish(job);
		List<String> result = new ArrayList<String>();
		for (File folder : folders) result.add(Arrays.toString(folder.list()));
		result.add(out);
		return result;
	}

	@Test
	public void processOfDeadWorkerIsRestoredFromItsBackup() throws Exception {
		List<String> run = killedWorkerRun(false);
		String out = run.get(2);
		assertEquals("[[], []]", run.subList(0, 2).toString());
		assertTrue(out, out.startsWith("0\n") && out.contains("job successfully completed"));
		assertEquals(expected(3, 6), ringLines(out));
		assertTrue(Peers.output(BatchJobTest.supernode).contains("reported dead"));
	}

	@Test
	public void withoutBackupTheJobGivesUp() throws Exception {
		String out = killedWorkerRun(true).get(2);
		assertTrue(out, out.startsWith("1\n") && out.contains("no backup file available for process 1, giving up"));
	}
}
