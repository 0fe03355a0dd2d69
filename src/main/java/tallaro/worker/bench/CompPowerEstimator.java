/*
 * Contract for estimators: a static per-processor scaling parameter plus a repeatable dynamic
 * power estimate.
 */
package tallaro.worker.bench;

import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.StaticParameterContainer;

public interface CompPowerEstimator {

	public StaticParameterContainer getStaticProcessorParameters();
	public DynamicParameterContainer estimateComputationPower();
	
}
