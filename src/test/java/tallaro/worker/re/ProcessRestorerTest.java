/*
 * Runs a process restorer for a two-process job. The supernode URL points at a free port, so no
 * supernode answers there. ReServices is a proxy that records every error passed to
 * jobDiedOnError. The test confirms a restoration that was never requested and expects the
 * restorer to report that and finish its wait.
 */
package tallaro.worker.re;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import padrmi.Server;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.Peers;

/**
 * The restorer of a process whose supernode does not answer.
 */
public class ProcessRestorerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Lets URL resolve the pp scheme through the padrmi package.
		System.setProperty("java.protocol.handler.pkgs", "padrmi");
		System.setProperty("tallaro.supernode.url", "pp://127.0.0.1:" + Peers.freePort() + "/supernode");
		Server.startDefaultServer();
	}

	@AfterClass
	public static void stopServer() {
		Server.stopDefaultServer();
		System.clearProperty("tallaro.supernode.url");
	}

	@Test(timeout = 30000)
	public void anUnrequestedConfirmationEndsTheRestorer() throws Exception {
		final List<Object> errors = new ArrayList<Object>();
		ReServices services = (ReServices) Proxy.newProxyInstance(ReServices.class.getClassLoader(),
			new Class<?>[] { ReServices.class }, (proxy, method, args) -> {
				if (method.getName().equals("jobDiedOnError")) errors.add(args[0]);
				return null;
			});
		Job job = new Job(1, "user", "restore", 2, "consumer");
		JobProcess[] procs = { new JobProcess(job, 0, "w0"), new JobProcess(job, 1, "w1") };
		RuntimeEnvironment re = new RuntimeEnvironment(services, procs, 0, false, new URL("file:/"), "Main", null);
		ProcessRestorer restorer = new ProcessRestorer(re);

		// process 1 is handed over and then awaited; process 0 is confirmed without being awaited
		restorer.addDeadProcess(1);
		// Process 0 was never handed over, so this confirmation was not requested.
		restorer.deadProcessRestored(0);
		// Must return instead of blocking. The 30-second timeout bounds the wait.
		restorer.waitUntilAllDeadProcessesRestored();
		assertEquals(2, errors.size());
		// The unrequested confirmation is the second error reported, so another error comes before
		// it.
		assertEquals("received unrequested process restoration confirmation", ((Throwable) errors.get(1)).getMessage());
	}
}
