/*
 * Loads the advanced estimator's native library from target/native, keeps this process busy for a
 * short time, and expects the reported available CPU power to be above 0 and at most 1.
 */
package tallaro.worker.bench;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import tallaro.supernode.sched.DynamicParameterContainer;

public class AdvancedCompPowerEstimatorTest {

	/** Keeps this process busy for the given time, which the native library counts as available. */
	static void spin(long millis) {
		// Busy-waits until the deadline, writing to a static field on each pass.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) SimpleBenchmark.benchmarkResult++;
	}

	@Test
	public void reportsTheAvailableFractionOfTheCpu() throws Exception {
		// The library folder is set before the estimator is built.
		System.setProperty("tallaro.bench.advanced.libdir", new File("target/native").getAbsolutePath());
		CompPowerEstimator estimator = new AdvancedCompPowerEstimator();
		spin(300);
		DynamicParameterContainer power = estimator.estimateComputationPower();
		assertTrue("availCpuPower " + power.availCpuPower, power.availCpuPower > 0 && power.availCpuPower <= 1);
	}
}
