package tallaro;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Starts the programs of the grid as child JVMs on loopback, each with a config file of its own.
 */
public class Peers {

	public static final String CLASSPATH = System.getProperty("java.class.path");
	private static final Map<Process, File> started = new HashMap<Process, File>();

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** a config file from the one under etc/, with the given entries changed */
	public static String config(String etcFile, String... entries) throws IOException {
		Properties p = new Properties();
		try (java.io.FileReader r = new java.io.FileReader("etc/" + etcFile)) {
			p.load(r);
		}
		for (int i = 0; i < entries.length; i += 2) p.setProperty(entries[i], entries[i + 1]);
		File f = File.createTempFile("tallaro", ".conf");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			p.store(w, null);
		}
		return f.getPath();
	}

	/** starts a program with its output in a log file of its own */
	public static Process start(String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", CLASSPATH, mainClass));
		cmd.addAll(Arrays.asList(args));
		File log = File.createTempFile("tallaro", ".log");
		log.deleteOnExit();
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		synchronized (started) {
			started.put(p, log);
		}
		return p;
	}

	public static String output(Process p) throws IOException {
		return new String(Files.readAllBytes(started.get(p).toPath()));
	}

	/** waits until the output of p has a line with the given text */
	public static String awaitLine(Process p, String text, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end && p.isAlive() && !output(p).contains(text)) Thread.sleep(100);
		String out = output(p);
		if (!out.contains(text)) throw new AssertionError("no '" + text + "' within " + seconds + " s in:\n" + out);
		return out;
	}

	/** runs a program to its end and returns its exit code, a line break and its output */
	public static String run(int seconds, String mainClass, String... args) throws Exception {
		Process p = start(mainClass, args);
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError(mainClass + " did not end within " + seconds + " s:\n" + output(p));
		}
		return p.exitValue() + "\n" + output(p);
	}

	public static void stopAll() {
		synchronized (started) {
			for (Process p : started.keySet()) p.destroy();
			started.clear();
		}
	}
}
