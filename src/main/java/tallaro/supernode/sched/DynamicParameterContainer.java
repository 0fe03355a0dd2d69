package tallaro.supernode.sched;

import java.io.Serializable;

/**
 * Current state of a worker, reported at login and with every report back.
 */
public class DynamicParameterContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	/** fraction of the computation power that is available, from 0 to 1 */
	public double availCpuPower;
	/** memory accesses per time unit on a block of the L1 and the L2 cache size (jcache estimator) */
	public double mapsL1, mapsL2;

	public DynamicParameterContainer(double availCpuPower) {
		this.availCpuPower = availCpuPower;
	}
}
