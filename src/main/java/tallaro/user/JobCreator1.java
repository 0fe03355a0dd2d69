/*
 * Performs phase one of job setup for a single process: it builds a Consumer2Worker proxy for the
 * worker's URL from the supernode and pings it. If the ping fails it reports the worker dead, asks
 * the supernode where the process now lives and tries again, until a ping succeeds, a cancel is
 * seen or another exception occurs. The caller starts the thread, then calls waitUntilFinished,
 * which rethrows any failure, and only after that reads the possibly relocated process and the
 * working proxy.
 */
package tallaro.user;

import java.net.URL;
import java.util.concurrent.CancellationException;

import padrmi.Server;

import tallaro.JobProcess;
import tallaro.service.Consumer2Worker;

public class JobCreator1 extends Thread {

	/**
	 * Volatile and written without the lock, so cancelOperation takes effect while run holds this
	 * object's monitor; it is checked only at the top of each attempt.
	 */
	private volatile boolean cancelled = false;

	private volatile boolean finished = false;

	private Consumer consumer;

	private Consumer2Worker peer;

	private Exception failure;

	private JobProcess proc;

	public JobCreator1(Consumer consumer, JobProcess proc) {
		this.consumer = consumer;
		this.proc = proc;
	}

	/**
	 * run holds the monitor for its whole life, so waitUntilFinished cannot enter until run has
	 * returned and set finished.
	 */
	@Override
	public synchronized void run() {
		try {
			// There is no retry limit; the loop ends only on success, cancel, or an exception from
			// the supernode calls.
			while (true) {
				if (cancelled) {
					this.failure = new CancellationException(
							"operation cancelled by user");
					this.finished = true;
					this.notifyAll();
					return;
				}
				try {
					this.peer = (Consumer2Worker) Server.getDefaultServer()
							.getProxyFactory().createProxy(
									new URL(this.consumer.getSupernode()
											.getWorkerUrl(this.proc.getWorker())
											+ "/"
											+ Consumer2Worker.class
													.getSimpleName()),
									Consumer2Worker.class);
					this.peer.ping();
				} catch (Exception e) {
					this.consumer.printStatusLine(this.proc.getJob(),
							this.proc.getPid(), "node " + this.proc.getWorker()
									+ " did not respond to ping");
					if (Consumer.debug) {
						System.err
								.println("node " + this.proc.getWorker()
										+ " did not respond to ping");
						e.printStackTrace();
					}
					// replace the dead worker and try again
					this.consumer.getSupernode().reportDeadWorker(
							this.proc.getWorker());
					this.proc.setWorker(this.consumer.getSupernode()
							.locateProcess(this.proc.getJob(),
									this.proc.getPid()));
					continue;
				}
				this.consumer.printStatusLine(this.proc.getJob(), this.proc
						.getPid(), "ensured that node is alive");
				if (Consumer.debug)
					System.out.println("ensured that node " + this.proc.getPid()
							+ " is alive");
				return;
			}
		} catch (Exception e) {
			this.failure = e;
		} finally {
			this.finished = true;
			this.notifyAll();
		}
	}

	/**
	 * Loops on the flag so that spurious wakeups and interrupts, which are ignored, cannot return
	 * early; a stored failure is rethrown to the caller.
	 */
	public synchronized void waitUntilFinished() throws Exception {
		while (!finished) {
			try {
				this.wait();
			} catch (InterruptedException e) {}
		}
		if (this.failure != null)
			throw this.failure;
	}

	public void cancelOperation() {
		this.cancelled = true;
	}

	public JobProcess getProcess() {
		return this.proc;
	}

	public Consumer2Worker getPeer() {
		return this.peer;
	}

}
