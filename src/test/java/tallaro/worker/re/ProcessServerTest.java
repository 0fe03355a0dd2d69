/*
 * Runs a process server in this JVM against a supernode proxy on the default PadRMI server. The
 * proxy records each killJob call and answers getConsumerUrl with that server's URL. While a
 * process of job 1 is running, a migrated process of job 2 arrives. The server must ask to kill
 * job 2 once when it arrives and again when its continuation fails, and it must leave job 1 alone.
 */
package tallaro.worker.re;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import padmig.iop.MigrationEvent;
import padrmi.Server;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.bsp.BSP;
import tallaro.bsp.BSPProgram;
import tallaro.service.Worker2Supernode;

/**
 * A process server in this JVM, with a supernode of the test's own on the same PadRMI server.
 */
public class ProcessServerTest {

	/**
	 * Holds every Waiting program until stopServer counts down, so job 1 is still running when the
	 * other process arrives.
	 */
	private static final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Each job passed to killJob, in call order.
	 */
	private static final List<Object> killed = new ArrayList<Object>();

	/** runs until the test releases it */
	public static class Waiting implements BSPProgram {
		public void bspMain(BSP bsp, Serializable param) {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("java.protocol.handler.pkgs", "padrmi");
		Server.startDefaultServer();
		// The proxy is registered under the interface's simple name, with the interface as its
		// type.
		Server.getDefaultServer().addObject(Worker2Supernode.class.getSimpleName(),
			Proxy.newProxyInstance(Worker2Supernode.class.getClassLoader(), new Class<?>[] { Worker2Supernode.class },
				(proxy, method, args) -> {
					if (method.getName().equals("killJob")) killed.add(args[0]);
					// getConsumerUrl returns this same server's URL, and every other method
					// returns null.
					return method.getName().equals("getConsumerUrl") ? Server.getDefaultServer().getURL() : null;
				}), Worker2Supernode.class, null, null);
		// The supernode and the worker both point at this one server.
		System.setProperty("tallaro.supernode.url", Server.getDefaultServer().getURL().toString());
		System.setProperty("tallaro.worker.url", Server.getDefaultServer().getURL().toString());
		System.setProperty("tallaro.dir.backup", "target");
	}

	@AfterClass
	public static void stopServer() {
		// Released before the server stops, so the Waiting program of job 1 returns.
		release.countDown();
		Server.stopDefaultServer();
		for (String s : new String[] { "tallaro.supernode.url", "tallaro.worker.url", "tallaro.dir.backup" })
			System.clearProperty(s);
	}

	@Test
	public void aProcessArrivingWhileAnotherRunsEndsItsOwnJob() throws Exception {
		ProcessServer server = new ProcessServer();
		Job running = new Job(1, "user", "running", 1, "consumer");
		// Code is loaded from target/test-classes, where Waiting is compiled.
		server.runProcess(new JobProcess[] { new JobProcess(running, 0, "w") }, 0,
			new File("target/test-classes").toURI().toURL(), Waiting.class.getName(), null);

		Job other = new Job(2, "user", "other", 1, "consumer");
		// No services are given, as this process is only handed over and never run here.
		RuntimeEnvironment arrived = new RuntimeEnvironment((ReServices) null,
			new JobProcess[] { new JobProcess(other, 0, "w2") }, 0, false, null, Waiting.class.getName(), null);
		server.migratableObjectArrived(new MigrationEvent(arrived, null));
		// and so does its continuation when it fails
		server.migratableObjectContinuationFailed(new MigrationEvent(arrived, new IllegalStateException()));
		// Two kill requests, both for job 2. Job 1 is never killed.
		assertEquals(2, killed.size());
		assertEquals(other, killed.get(0));
		assertEquals(other, killed.get(1));
		// The server must still answer a ping after both events, or this call throws and the test
		// fails.
		server.pingProcess();
	}
}
