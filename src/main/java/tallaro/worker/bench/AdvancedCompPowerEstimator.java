/*
 * Estimates this machine's computation power through a native CPU-usage call whose library is
 * loaded once, when the class initializes. The constructor refuses to run on an unsupported
 * operating system, makes two native calls one second apart whose results are discarded, and then
 * derives a fixed scaling factor from a ten-second SimpleBenchmark run.
 * getStaticProcessorParameters returns that factor, and each estimateComputationPower call reports
 * the current usage as a fraction.
 */
package tallaro.worker.bench;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import tallaro.IntegrityException;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.StaticParameterContainer;

public class AdvancedCompPowerEstimator implements CompPowerEstimator {

	public static boolean unknownOS;
	
	/**
	 * Loads the native library from the directory named by tallaro.bench.advanced.libdir. On any OS
	 * other than Windows or Linux nothing is loaded and unknownOS makes the constructor refuse.
	 */
	private static class LoadLibraryAction implements PrivilegedExceptionAction<Object> {
		public Object run() throws Exception {
			unknownOS = false;
			String os = System.getProperty("os.name").toUpperCase();
			
			if (os.contains("WINDOWS")) 
				System.load(new File(System.getProperty("tallaro.bench.advanced.libdir"), 
						"getCpuUsage.dll").getAbsolutePath());
			else if (os.contains("LINUX"))
				System.load(new File(System.getProperty("tallaro.bench.advanced.libdir"),
						"getCpuUsage.so").getAbsolutePath());
			else unknownOS = true;
			
			return null;
		}
	}
	
	static {
		// Checked exceptions from the loader are printed to stderr and class initialization still
		// completes; a library that failed to load shows up only when getCpuUsage is called.
		try { AccessController.doPrivileged(new LoadLibraryAction()); }
		catch (PrivilegedActionException e) {
			Exception ie = e.getException();
			if (ie instanceof RuntimeException)
				throw (RuntimeException) ie;
			
			System.err.println("SEVERE: unexpected error while initializing native library:");
			ie.printStackTrace();
		}
	}	
	
	public static native double getCpuUsage(boolean regardFrequency, boolean guessFrequency, boolean skipSleep);
	
	private double scalingFactor;
	
	public AdvancedCompPowerEstimator() throws IntegrityException {
		if (unknownOS)
			throw new IntegrityException("unsupported operating system");
		
		/* init ProcessCpuTime measurement */
		AdvancedCompPowerEstimator.getCpuUsage(true, true, true);		
		// The two calls around this sleep only prepare the native measurement, and their return
		// values are ignored.
		try { Thread.sleep(1000l); } 
		catch (InterruptedException e) { }
		// The factor below is benchmark iterations per second times 100, divided by the usage read
		// right after the ten-second run. For example, 50 per second at a reading of 80 gives
		// 62.5.
		AdvancedCompPowerEstimator.getCpuUsage(false, true, false);
		
		/* measure current scaling factor */
		scalingFactor = (SimpleBenchmark.getBenchmarkValue(10) * 100d) / 
			AdvancedCompPowerEstimator.getCpuUsage(false, true, false);
		System.out.println("scaling factor: " + scalingFactor);
	}
	
	@Override
	public StaticParameterContainer getStaticProcessorParameters() {
		// The factor is fixed in the constructor, so every call returns a container with the same
		// value.
		return new StaticParameterContainer(scalingFactor);
	}
	
	@Override
	public DynamicParameterContainer estimateComputationPower() {
		double currentCpuUsage = AdvancedCompPowerEstimator.getCpuUsage(true, false, true);
		// -1 is the native call's undefined marker. Any other value is divided by 100, so a
		// reading of 75 yields 0.75.
		if (currentCpuUsage == -1d)
			throw new RuntimeException("result from native library call is undefined");
		
		return new DynamicParameterContainer(currentCpuUsage / 100d);
	}
	
}
