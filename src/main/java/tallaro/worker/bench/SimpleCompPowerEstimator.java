/*
 * Rates power against a ten-second SimpleBenchmark run made at construction. Each estimate reruns
 * the benchmark for another ten seconds.
 */
package tallaro.worker.bench;

import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.StaticParameterContainer;

public class SimpleCompPowerEstimator implements CompPowerEstimator {

	private double scalingFactor;
	
	public SimpleCompPowerEstimator() {
		scalingFactor = SimpleBenchmark.getBenchmarkValue(10);
	}
	
	@Override
	public StaticParameterContainer getStaticProcessorParameters() {	
		return new StaticParameterContainer(scalingFactor);
	}

	@Override
	public DynamicParameterContainer estimateComputationPower() {
		double p = SimpleBenchmark.getBenchmarkValue(10);
		// The ratio is capped at 1. A rerun scoring 120 against a factor of 100 reports 1, while a
		// score of 60 reports 0.6.
		return (p > scalingFactor) ? 
			new DynamicParameterContainer(1d) : 
			new DynamicParameterContainer(p / scalingFactor);
	}
	
}
