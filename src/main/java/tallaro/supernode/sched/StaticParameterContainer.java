package tallaro.supernode.sched;

import java.io.Serializable;

/**
 * Static parameters of a worker, reported once at login.
 */
public class StaticParameterContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	/** computation power of the worker's processor, as measured by its estimator */
	public double cpuPower;

	public StaticParameterContainer(double cpuPower) {
		this.cpuPower = cpuPower;
	}
}
