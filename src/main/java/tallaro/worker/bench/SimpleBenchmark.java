package tallaro.worker.bench;

import java.util.Random;

public class SimpleBenchmark {
    
	public static long benchmarkResult;
	
	/* changing this number changes the scale of all benchmark values */
	private final static long BENCHMARK_CALC_COST = 10000000l;
	
    /**
     * Computes the value of a simple benchmark.
     * 
     * @param time Time of the benchmark in seconds.
     * @return Benchmark value.
     */
    public static double getBenchmarkValue(int time) {
        long iterations = 0;
        long startTime, endTime;
        
        // Start timer and get endtime
        startTime = System.currentTimeMillis();
        // The long literal keeps the multiplication in long arithmetic, so large time values
        // cannot overflow int.
        endTime = startTime + (time*1000l);
        
        while (endTime  > System.currentTimeMillis()) {
        	long t = new Random().nextLong();
        	// Forces t odd, and odd squares stay odd, so the repeated squaring never collapses to
        	// zero despite overflow.
        	t = t*2+1;
        	for (long i=0; i<BENCHMARK_CALC_COST; i++) {
        		t = t*t;
        	}
        	// Storing t in a static field keeps the squaring loop observable.
        	SimpleBenchmark.benchmarkResult = t;
            ++iterations;
        }
        
        // Returns completed blocks per second. The last block may end after endTime, so the
        // measured elapsed time is used, e.g. 25 blocks in 10000 ms gives 2.5.
        return iterations*1000.0/(System.currentTimeMillis()-startTime);
    }
}
