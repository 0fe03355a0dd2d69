package tallaro.worker.bench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Micro-benchmarks that each return wall-clock milliseconds. runAllTests combines them into one
 * weighted score, where lower is better.
 */
public class AdvancedBenchmark {

	private final static long ADDITION_SIZE = 100000000l;
	private final static long ADDITION_RUNS = 2l;

	private final static int ARRAYFILL_SIZE = 100000;
	private final static long ARRAYFILL_ITERATIONS = 100l;
	private final static long ARRAYFILL_RUNS = 5l;

	private final static int LISTSORT_SIZE = 100000;
	private final static int LISTSORT_RUNS = 5;

	private final static int LISTFILL_SIZE = 1000000;
	private final static int LISTFILL_RUNS = 5;

	private final static int TRAVERSE_QUANTITY = 1000000;
	private final static int TRAVERSE_SIZE = 1;
	private final static int TRAVERSE_RUNS = 5;

	
	
	private void startTimer() {
		measureStartTime = System.currentTimeMillis();
	}
	private long stopTimer() {
		return System.currentTimeMillis()-measureStartTime;
	}
	private long measureStartTime;
	/**
	 * Loop results are stored in these public fields so that each timed loop has an observable
	 * effect.
	 */
	public float floatResult;
	public double doubleResult;
	
	
	/**
	 * 
	 * Arithmetic operations on double/float values
	 * 
	 * @return time in ms;
	 */
	public double runAdditionTask() {
		final long size = ADDITION_SIZE;
		final long runs = ADDITION_RUNS;
		double d = 0;

		for (int i = 0; i < runs; i++) {
			d += floatT(size);
		}
		// Average float time over the runs. The result is the sum of the two averages, e.g. 300 ms
		// float plus 400 ms double gives 700.
		d = d / runs;


		double e = 0;
		for (int i = 0; i < runs; i++) {
			e += doubleT(size);
		}
		e = e / runs;

		return e + d;
	}
	/**
	 * Arithmetic operations on float values
	 * 
	 * @param size used for loop
	 * @return time in ms
	 */
	public long floatT(long size) {
		startTimer();
		float a = (float)Math.random();
		float b = (float)Math.random();
		float d = a;

		for (long i = 0; i < size; i++) {
			d = b + (a + (d + b + b + a));
			floatResult=d;
		}

		return stopTimer();
	}
	/**
	 * Arithmetic operations on double values
	 * 
	 * @param size used for the loop
	 * @return time in ms
	 */
	private long doubleT(long size) {
		startTimer();

		double a = Math.random();
		double b = Math.random();
		double d = a;

		for (long i = 0; i < size; i++) {
			d = b + (a + (d + b + b + a));
			doubleResult=d;
		}

		return stopTimer();
	}

	/**
	 * 
	 * Writes an array n times in each run
	 * 
	 * @return time in ms
	 */
	public double runArrayFillTask() {
		final int size = ARRAYFILL_SIZE;
		final long runs = ARRAYFILL_RUNS;
		final long iterations = ARRAYFILL_ITERATIONS;
		double result = 0;
		byte[] newByte = new byte[size];
		byte b;

		for (int i = 0; i < runs; i++) {
			startTimer();
			for (int i1 = 0; i1 < iterations; i1++) {
				// The double is cast to int and then narrowed to byte, so values above 127 wrap.
				// Only the fill value changes per iteration; the array is reused.
				b = (byte) (1000 * Math.random());

				for (int a = 0; a < size; a++) {
					newByte[a] = b;
				}
			}
			result += stopTimer();
		}
		result = result / runs;
		return result;
	}

	/**
	 * Generates a list of n random numbers and sorts it (N times).
	 * 
	 * @return time in ms
	 */
	public double runListSortTask() {
		int size = LISTSORT_SIZE;
		long seed = 100;
		long runs = LISTSORT_RUNS;

		double checkIn = 0;
		// The list is created once outside the run loop, so each run appends another LISTSORT_SIZE
		// numbers. Run k sorts k*100000 elements, of which the first (k-1)*100000 are already
		// sorted. The fixed seed yields the same numbers every run.
		List<Integer> list = new ArrayList<>();
		Random ran;

		for (int i = 0; i < runs; i++) {
			ran = new Random(seed);
			for (int a = 0; a < size; a++) {
				list.add(new Integer(ran.nextInt(Integer.MAX_VALUE)));

			}
			startTimer();
			Collections.sort(list);
			checkIn += stopTimer();
		}
		checkIn = checkIn / runs;

		return checkIn;
	}

	/**
	 * 
	 * Filling a list with n
	 * @return time in ms
	 */
	public double runListFillTask() {
		int size = LISTFILL_SIZE;
		long runs = LISTFILL_RUNS;
		double time = 0;
		// The list is never cleared, so it grows to 5 * 1000000 references. Later runs may include
		// more resizing than the first.
		List<AdvancedBenchmark> list = new ArrayList<>();
		// Test for ArrayList
		for (int i = 0; i < runs; i++) {
			startTimer();
			for (int a = 0; a < size; a++) {
				list.add(this);

			}
			time += stopTimer();
		}

		time = time / runs;
		return time;

	}

	/**
	 * Attempts to traverse a list 1000000 times.
	 * 
	 * @return runtime in ms
	 */
	public double runMultipleListTraverseTask() {
		final int n = TRAVERSE_QUANTITY;
		final int size = TRAVERSE_SIZE;
		final long runs = TRAVERSE_RUNS;
		long checkIn = 0;
		double result = 0;
		// Each run appends TRAVERSE_SIZE more entries, but the timed loop reads only the first
		// TRAVERSE_SIZE of them: 1 x 1000000 reads per run.
		List<Integer> list = new ArrayList<Integer>();
		Integer wrap;
		int r;

		for (int i = 0; i < runs; i++) {
			checkIn = 0;
			r = size;
			wrap = new Integer(1);
			for (long r2 = 0; r2 < r; r2++) {
				list.add(wrap);

			}
			startTimer();
			for (int u = 0; u < n; u++) {
				r = size;
				for (int i2 = 0; i2 < r; i2++) {
					checkIn += list.get(i2).intValue();
				}
			}
			result += stopTimer();
		}
		result = result / runs;

		return result;
	}

	/**
	 * weights, all together should be 100
	 */
	public static final double weights[] = {20,10,10, 20,40};
	/**
	 * 
	 * @return The score argument of runtime in ms (lower is better)
	 */
	public double runAllTests() {
		// A compile-time constant; set it to true to print each partial time.
		final boolean doPrint = false;
		double score = 0;
		double partialResult;

		partialResult = runArrayFillTask();
		score += partialResult * weights[0];
		if (doPrint) {
			System.out.println("ArrayFillTask: " + partialResult);
		}

		partialResult = runListSortTask();
		score += partialResult * weights[1];
		if (doPrint) {
			System.out.println("ListSortTask: " + partialResult);
		}

		partialResult = runListFillTask();
		score += partialResult  * weights[2];
		if (doPrint) {
			System.out.println("ListFillTask: " + partialResult);
		}

		partialResult = runMultipleListTraverseTask();
		score += partialResult  * weights[3];
		if (doPrint) {
			System.out.println("MultipleListTraversTask: " + partialResult);
		}

		partialResult = runAdditionTask();
		score += partialResult  * weights[4];
		if (doPrint) {
			System.out.println("AdditionTask: " + partialResult);
		}

		// normalization
		return score / 500d;
	}
}
