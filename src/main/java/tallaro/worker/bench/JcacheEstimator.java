/*
 * Adds cache measurements to the CPU-usage estimate. The constructor reads the L1 and L2 sizes
 * from system properties, and each estimate stores JcacheRunner's two bench results in the
 * inherited container.
 */
package tallaro.worker.bench;

import jcachev2.JcacheRunner;

import tallaro.IntegrityException;
import tallaro.supernode.sched.DynamicParameterContainer;

public class JcacheEstimator extends AdvancedCompPowerEstimator {

	private int sizeL1, sizeL2;
	
	public JcacheEstimator() throws IntegrityException {
		super();
		
		try {
			// A missing property reaches parseInt as null, which also throws
			// NumberFormatException, so it is logged and rethrown like a malformed value.
			sizeL1 = Integer.parseInt(System.getProperty("tallaro.bench.L1"));
			sizeL2 = Integer.parseInt(System.getProperty("tallaro.bench.L2"));
		} catch (NumberFormatException e) {
			System.err.println("error reading tallaro.bench.L1 and tallaro.bench.L2 properties -- "+
					"please ensure they are correctly set in tallaro-worker.conf!");
			throw e;
		}
	}
	
	@Override
	public DynamicParameterContainer estimateComputationPower() {
		DynamicParameterContainer container = super.estimateComputationPower();
		// res[0] and res[1] become mapsL1 and mapsL2, while the CPU usage comes from super.
		double res[] = new JcacheRunner(true, false).bench(sizeL1, sizeL2);
		container.mapsL1 = res[0]; container.mapsL2 = res[1];
		
		return container;
	}
	
	public static void main(String[] args) {
		/* debugging information */
		JcacheRunner jc = new JcacheRunner(false);
		System.out.println("L1 size guessed: " + jc.getL1() + " kB");
		System.out.println("L2 size guessed: " + jc.getL2() + " kB");
	}

}
