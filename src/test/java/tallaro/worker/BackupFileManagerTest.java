/*
 * Starts two timestamping authorities in a child process that shares a temporary JXTA discovery
 * folder. Then, with timestamping switched on, it starts the worker's computing service in this
 * JVM. One manager signs a state file, and managers over fresh folders copy it through a file URL.
 * Those managers must refuse a changed state file, an unreadable file, a file without a
 * certificate and a tampered certificate, and keep no copy in each case.
 */
package tallaro.worker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tallaro.Peers;

/**
 * Timestamped backups: two timestamping authorities in a JXTA peer group (folder) of their own, a
 * worker's JXTA peer in this JVM.
 */
public class BackupFileManagerTest {

	/**
	 * Every system property the class sets. All of them are cleared after the class, so later
	 * tests in this JVM do not inherit them.
	 */
	private static final String[] SETTINGS = { "tallaro.dir.backup", "tallaro.timestamping.active",
		"tallaro.timestamping.no.authorities", "tallaro.debug", "jxta.discovery.dir" };

	@BeforeClass
	public static void startAuthorities() throws Exception {
		String group = Files.createTempDirectory("jxta").toString();
		Process authorities = Peers.start("it.unisa.plaf.sta.authority.jxta.TimestampAuthority", "2", group);
		// Waits until the child prints the line naming the second authority.
		Peers.awaitLine(authorities, "timestamping authority authority-2", 30);
		System.setProperty("jxta.discovery.dir", group);
		System.setProperty("tallaro.timestamping.active", "true");
		System.setProperty("tallaro.timestamping.no.authorities", "2");
		System.setProperty("tallaro.debug", "true");
		// Called only after the properties above are set, so they are already in place when the
		// service starts.
		ComputingService.getInstance();
	}

	@AfterClass
	public static void stopAuthorities() {
		Peers.stopAll();
		for (String s : SETTINGS) System.clearProperty(s);
	}

	private static BackupFileManager manager(File dir) throws Exception {
		// Set before each constructor, since every manager gets its own folder.
		System.setProperty("tallaro.dir.backup", dir.getPath());
		return new BackupFileManager();
	}

	@Test
	public void copiesOfSignedBackupsAreVerified() throws Exception {
		File from = Files.createTempDirectory("backup").toFile();
		BackupFileManager source = manager(from);
		Files.write(new File(from, "7-0-3.obj").toPath(), "process state".getBytes());
		// Signing leaves 7-0-3.obj.cert beside the state file; the last part of the test edits
		// that file.
		source.signBackupCopy("7-0-3.obj");
		URL fromUrl = new URL("file:" + from.getPath());
		// A valid pair: this copy into an empty folder must succeed.
		manager(Files.createTempDirectory("backup").toFile()).storeBackupCopy("7-0-3.obj", fromUrl);

		// a state file changed beside its valid certificate: refused, and no copy is left
		Files.write(new File(from, "7-0-3.obj").toPath(), "other state".getBytes());
		BackupFileManager refusing = manager(Files.createTempDirectory("backup").toFile());
		try {
			refusing.storeBackupCopy("7-0-3.obj", fromUrl);
			fail("state file of another certificate accepted");
		} catch (SecurityException e) {
			assertFalse(refusing.fileExists("7-0-3.obj"));
		}
		// The original content is put back, so the certificate check below fails only because of
		// the changed certificate.
		Files.write(new File(from, "7-0-3.obj").toPath(), "process state".getBytes());
		// a state file that cannot be read (4), or one without its certificate (5), leaves no copy either
		Files.write(new File(from, "7-0-5.obj").toPath(), "process state".getBytes());
		for (String name : new String[] { "7-0-4.obj", "7-0-5.obj" }) {
			try {
				refusing.storeBackupCopy(name, fromUrl);
				fail(name + " copied");
			} catch (IOException e) {
				assertFalse(refusing.fileExists(name));
			}
		}

		// a certificate changed on disk: the last byte is the last authority's signature's
		try (RandomAccessFile cert = new RandomAccessFile(new File(from, "7-0-3.obj.cert"), "rw")) {
			// Flips the lowest bit of the certificate's last byte.
			cert.seek(cert.length() - 1);
			int last = cert.read();
			cert.seek(cert.length() - 1);
			cert.write(last ^ 1);
		}
		try {
			// A fresh folder, so no earlier copy can be in the way.
			manager(Files.createTempDirectory("backup").toFile()).storeBackupCopy("7-0-3.obj", fromUrl);
			fail("changed certificate accepted");
		} catch (SecurityException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("invalid signature"));
		}
	}
}
