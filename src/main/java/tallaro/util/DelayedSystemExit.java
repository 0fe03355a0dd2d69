package tallaro.util;

/**
 * Triggers a System.exit() after a given time delay.
 * <p>
 *
 * A thread can run in parallel to a shut-down procedure and make sure that the JVM is terminated
 * after the given time.
 */
public class DelayedSystemExit extends Thread {

    private int seconds;
    private int exitCode;

    public DelayedSystemExit(int seconds, int exitCode) {
        this.seconds = seconds;
        this.exitCode = exitCode;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(seconds * 1000L);
        }
        catch (InterruptedException e) {
            // nop
        }
        System.exit(exitCode);
    }
}
