package tallaro.worker;

import tallaro.service.Worker2Supernode;
import tallaro.util.AbstractSupernodeRegistry;
import tallaro.worker.bench.CompPowerEstimator;

/**
 * Keeps the worker logged in at a supernode and reports its computation power to it.
 */
public class SupernodeRegistry extends AbstractSupernodeRegistry<Worker2Supernode> {

	private CompPowerEstimator estimator;

	public SupernodeRegistry(CompPowerEstimator estimator) {
		this.estimator = estimator;
	}

	protected void login(Worker2Supernode supernode) throws Exception {
		supernode.login(estimator.getStaticProcessorParameters(), estimator.estimateComputationPower());
	}

	protected void keepAlive(Worker2Supernode supernode) throws Exception {
		supernode.reportBack(estimator.estimateComputationPower());
	}

	protected Class<Worker2Supernode> getServiceInterface() {
		return Worker2Supernode.class;
	}

	/**
	 * reports the current power soon, e.g. after a process arrived or left; the measurement takes
	 * a while, so the caller does not wait for it
	 */
	public void updateComputationPower() {
		new Thread() {
			public void run() {
				try {
					keepAlive(getSupernode());
				} catch (Exception e) {
					System.err.println("error reporting computation power to supernode");
					if (Worker.debug) e.printStackTrace();
				}
			}
		}.start();
	}
}
