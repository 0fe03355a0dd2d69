/*
 * Checks that a request made while unblockAndRejectAllRequests and releaseResource run is not
 * rejected along with the waiting requests. It must go on afterwards and take the freed resource.
 */
package tallaro.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ResourceGuardTest {

	private static Thread request(ResourceGuard guard, AtomicBoolean granted) {
		// The result of requestResource is stored in granted, so the test can read it after the
		// thread ends.
		Thread t = new Thread(() -> granted.set(guard.requestResource()));
		t.start();
		return t;
	}

	private static void await(Thread t, Thread.State state) throws InterruptedException {
		while (t.getState() != state) Thread.sleep(1);
	}

	/** a request made while a reject-all is under way goes on when it ends and gets the free resource */
	@Test(timeout = 10000)
	public void requestDuringRejectAllGetsTheFreedResource() throws Exception {
		ResourceGuard guard = new ResourceGuard(1);
		assertTrue(guard.requestResource());
		Thread[] pending = new Thread[3];
		// The guard's only unit is already taken, so each of these three requests waits.
		for (int i = 0; i < pending.length; i++) await(pending[i] = request(guard, new AtomicBoolean()), Thread.State.WAITING);
		AtomicBoolean granted = new AtomicBoolean();
		Thread late;
		// Holding the guard's monitor keeps the late request BLOCKED until both calls are done, so
		// it starts only after the reject-all.
		synchronized (guard) {
			guard.unblockAndRejectAllRequests();
			guard.releaseResource();
			await(late = request(guard, granted), Thread.State.BLOCKED);
		}
		for (Thread t : pending) t.join();
		// A bounded wait, so a request that hangs makes the assertion fail instead of stalling the
		// test.
		late.join(2000);
		assertTrue(granted.get());
	}
}
