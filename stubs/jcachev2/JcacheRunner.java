// Stand-in for the jcache cache benchmark (no registry serves it): times memory accesses on blocks of given sizes and guesses the cache sizes from them.
package jcachev2;

import java.util.Random;

public class JcacheRunner {

    /** ints per 64-byte cache line: one access per line */
    private static final int LINE = 16;
    private static final int STEPS = 1 << 21;
    /** block sizes tried when guessing, in kB: 4 kB .. 16 MB */
    private static final int MIN_KB = 4, MAX_KB = 16384;
    /** a block this many times as slow as the fastest of a cache level is beyond that level */
    private static final double JUMP = 1.6;

    private final boolean quiet, sequential;
    private int l1, l2;
    /** keeps the timed reads observable */
    public static int sink;

    public JcacheRunner(boolean quiet) {
        this(quiet, false);
    }

    /** sequential: access the lines of a block in order instead of in random order */
    public JcacheRunner(boolean quiet, boolean sequential) {
        this.quiet = quiet;
        this.sequential = sequential;
    }

    /** Memory accesses per microsecond on blocks of the L1 and the L2 size (in kB). */
    public double[] bench(int sizeL1kB, int sizeL2kB) {
        return new double[] { 1000d / nsPerAccess(sizeL1kB), 1000d / nsPerAccess(sizeL2kB) };
    }

    /** Guessed L1 size in kB. */
    public int getL1() {
        if (l1 == 0) guess();
        return l1;
    }

    /** Guessed L2 size in kB. */
    public int getL2() {
        if (l2 == 0) guess();
        return l2;
    }

    /**
     * Times blocks of doubling size: a cache holds the largest block accessed at most JUMP times as
     * slow as the fastest block of its level. The L2 level is timed from four times the L1 size on,
     * past the blocks that L1 holds in part.
     */
    private void guess() {
        nsPerAccess(MIN_KB); // compiles the timed loop before the first measurement
        l1 = largestAtSpeed(MIN_KB);
        l2 = largestAtSpeed(Math.min(4 * l1, MAX_KB));
    }

    private int largestAtSpeed(int kB) {
        double fastest = nsPerAccess(kB);
        for (; kB < MAX_KB; kB *= 2) {
            double t = nsPerAccess(2 * kB);
            if (t > JUMP * fastest) return kB;
            fastest = Math.min(fastest, t);
        }
        return MAX_KB;
    }

    /** Least time in ns of one access over three runs of chasing a chain through the lines of a block. */
    private double nsPerAccess(int kB) {
        int[] block = new int[kB * 256];
        int n = block.length / LINE;
        int[] order = new int[n];
        Random random = new Random();
        for (int i = 0; i < n; i++) {
            int j = sequential ? i : random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        for (int i = 0; i < n; i++) block[order[i] * LINE] = order[(i + 1) % n] * LINE;

        chase(block, n);
        double best = Double.MAX_VALUE;
        for (int run = 0; run < 3; run++) {
            long start = System.nanoTime();
            chase(block, STEPS);
            best = Math.min(best, (System.nanoTime() - start) / (double) STEPS);
        }
        if (!quiet) System.out.printf("%6d kB: %.2f ns per access%n", kB, best);
        return best;
    }

    private static void chase(int[] block, int steps) {
        int p = 0;
        for (int i = 0; i < steps; i++) p = block[p];
        sink += p;
    }
}
