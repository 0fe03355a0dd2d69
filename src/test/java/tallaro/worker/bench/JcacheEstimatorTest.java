/*
 * Checks that the cache estimator needs its L1 size and that, given both sizes, it measures block
 * accesses for each and reports a CPU fraction in the range (0, 1].
 */
package tallaro.worker.bench;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import tallaro.supernode.sched.DynamicParameterContainer;

public class JcacheEstimatorTest {

	@BeforeClass
	public static void nativeLibrary() {
		System.setProperty("tallaro.bench.advanced.libdir", new File("target/native").getAbsolutePath());
	}

	@After
	public void clearCacheSizes() {
		// Cleared after each test, so one test's sizes never reach the next.
		System.clearProperty("tallaro.bench.L1");
		System.clearProperty("tallaro.bench.L2");
	}

	@Test(expected = NumberFormatException.class)
	public void stopsWithoutTheL1Size() throws Exception {
		// L2 is given and L1 is missing, and building the estimator must then fail with a
		// NumberFormatException.
		System.clearProperty("tallaro.bench.L1");
		System.setProperty("tallaro.bench.L2", "512");
		new JcacheEstimator();
	}

	@Test
	public void measuresAccessesOnBlocksOfBothCacheSizes() throws Exception {
		System.setProperty("tallaro.bench.L1", "32");
		System.setProperty("tallaro.bench.L2", "512");
		JcacheEstimator estimator = new JcacheEstimator();
		// Uses the same busy wait as the advanced estimator test.
		AdvancedCompPowerEstimatorTest.spin(300);
		DynamicParameterContainer power = estimator.estimateComputationPower();
		// Both access measures must be positive, one for each cache size.
		assertTrue("mapsL1 " + power.mapsL1 + ", mapsL2 " + power.mapsL2, power.mapsL1 > 0 && power.mapsL2 > 0);
		assertTrue("availCpuPower " + power.availCpuPower, power.availCpuPower > 0 && power.availCpuPower <= 1);
	}
}
