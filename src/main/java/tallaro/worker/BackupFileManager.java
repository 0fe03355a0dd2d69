package tallaro.worker;

import it.unisa.jxta.platform.PeerGroupManager;
import it.unisa.plaf.sta.authority.jxta.STAJxtaTimestampClient;
import it.unisa.plaf.sta.verifier.TimestampWrapper;
import it.unisa.plaf.sta.verifier.jxta.STAJxtaTimestampVerifierClient;
import it.unisa.sta.MultiTimestamp;
import it.unisa.sta.Timestamp;
import it.unisa.sta.TimestampCertificate;
import it.unisa.sta.TimestampClient;
import it.unisa.sta.TimestampVerifierClient;
import it.unisa.sta.response.VerifierResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.helpers.DateTimeDateFormat;
import org.bouncycastle.util.encoders.Base64;

import tallaro.IntegrityException;
import tallaro.Job;

/**
 * This class deals with storage of process state backup data in the folder to which the
 * <i>tallaro.dir.backup</i> system property points.
 * 
 */
public class BackupFileManager {

	/** debugging */
	private boolean debug = "true".equalsIgnoreCase(System.getProperty("tallaro.debug"));

	/** whether signing of the checksum files certifying the process state is active */
	private boolean signingActive;
	/** if so, number of timestamping authorities to ask */
	private int nStaAuthorities;
	/** backup location, with write permission for the application */
	private File backup;

	/** timestamp creation */
	private TimestampClient staClient;
	/** timestamp verifier */
	private TimestampVerifierClient staVerifier;
	/** the classes a timestamp certificate is made of */
	private static final ObjectInputFilter CERTIFICATE_CLASSES =
		ObjectInputFilter.Config.createFilter("it.unisa.sta.*;java.util.*;sun.util.calendar.*;!*");

	public BackupFileManager () throws IOException, IntegrityException {
		try {
			backup = new File(System.getProperty("tallaro.dir.backup"));

			// file system integrity tests

			// directory exists?
			if (!backup.exists()) {
				backup.mkdirs();
			}

			// is directory?
			if (!backup.isDirectory()) {
				throw new IntegrityException("backup path is not directory");
			}

			// can write?
			File writeTest = new File(backup, "test");
			writeTest.createNewFile();
			if (!writeTest.canWrite()) {
				throw new IntegrityException("no write permission in backup directory");
			}
			if (!writeTest.delete()) {
				throw new IntegrityException("cannot delete test file in backup directory");
			}

			// clean up potentially leftover files from previous run.
			// Will fill it later with the appropriate process states of the job
			// during execution.
			for (File f : backup.listFiles()) {
				if (!f.delete()) {
					throw new IntegrityException("cannot delete files in backup directory: " + f.getName());
				}
			}
		} catch (SecurityException e) {
			throw new IntegrityException("insufficient access permissions for backup directory -- please check security policy!", e);
		}

		// should we use timestamping?
		signingActive = "true".equalsIgnoreCase(System.getProperty("tallaro.timestamping.active"));
		nStaAuthorities = signingActive ? Integer.parseInt(System.getProperty("tallaro.timestamping.no.authorities")) : 0;

		if (signingActive) {
			// set up timestamping services with a timeout for timestamp arrival
			PeerGroupManager pgm = new PeerGroupManager(ComputingService.getNetPeerGroup());
			staClient = new STAJxtaTimestampClient(pgm);
			staClient.setTimeout(10000);
			staVerifier = new STAJxtaTimestampVerifierClient(pgm);
		}
	}

	/**
	 * Does a backup file exist for this superstep on this peer?
	 * 
	 * @param stepBackupName
	 *            Filename of process state file in super-step backup of current job
	 * @return true if file exists, false otherwise
	 */
	public boolean fileExists (String stepBackupName) {
		synchronized (backup) {
			return new File(backup, stepBackupName).exists();
		}
	}

	/**
	 * Create a local backup copy of given process state file in backup directory. If timestamping
	 * is active, the peer verifies the signature of the copy.
	 * 
	 * @param stepBackupName
	 *            Filename of process state file in super-step backup of current job
	 * @param fromDir
	 *            Base URL for process states.
	 */
	public void storeBackupCopy (String stepBackupName, URL fromDir)
	throws IOException, ClassNotFoundException, MalformedURLException {
		File local;
		synchronized (backup) {
			local = new File(backup, stepBackupName);
			if (!local.createNewFile()) {
				throw new IOException("cannot create backup file: " + local.getName());
			}
		}

		// get the content of the state file
		int countRead;
		byte[] buffer = new byte[4096];
		try (InputStream stepState = new BufferedInputStream(new URL(fromDir + "/" +
		stepBackupName).openStream());
		OutputStream stepBackup = new BufferedOutputStream(new FileOutputStream(local))) {
			while ((countRead = stepState.read(buffer)) != -1) {
				stepBackup.write(buffer, 0, countRead);
			}
		} catch (IOException e) {
			// a partial copy is no backup copy
			local.delete();
			throw e;
		}

		if (signingActive) {
			// get the content of the timestamp
			File localCert = new File(backup, stepBackupName + ".cert");
			try {
				try (InputStream certState = new BufferedInputStream(new URL(fromDir + "/" +
				stepBackupName + ".cert").openStream());
				OutputStream certBackup = new BufferedOutputStream(new FileOutputStream(localCert))) {
					while ((countRead = certState.read(buffer)) != -1) {
						certBackup.write(buffer, 0, countRead);
					}
				}

				// create input stream to read certificate, of the certificate's classes only
				ObjectInputStream readCertificate = new ObjectInputStream(new FileInputStream(localCert));
				readCertificate.setObjectInputFilter(CERTIFICATE_CLASSES);
				// read certificate object and close
				TimestampCertificate stampCertificate = (TimestampCertificate) readCertificate.readObject();
				readCertificate.close();

				// the certificate must be one of the copied state file's content
				VerifierResponse response;
				try (InputStream copied = new FileInputStream(local)) {
					response = staVerifier.verify(stampCertificate, copied);
				}

				// status 0 means a valid signature
				if (debug) {
					System.out.println("certificate of process state backup " + stepBackupName +
							": " + (response.getStatus() == 0 ? "valid" : "invalid"));
				}

				if (response.getStatus() != 0) {
					throw new SecurityException("invalid signature of process state backup copy");
				}
			} catch (IOException | ClassNotFoundException | RuntimeException e) {
				// a copy that is refused or cannot be verified is no backup copy
				local.delete();
				localCert.delete();
				throw e;
			}
		}
	}

	/**
	 * Deletes all files of a job from the backup directory.
	 */
	public void cleanBackupFiles(Job job) {
		// delete all files of this job
		synchronized (backup) {
			for (File f : backup.listFiles()) {
				if (f.getName().startsWith(String.valueOf(job.getId()))) {
					if (!f.delete()) {
						System.err.println("cannot delete file in backup directory: " + f.getName());
					}
				}
			}
		}
	}

	/**
	 * Remove backups of the given job prefix whose superstep is at most finishedStep.
	 */
	public void deleteOldBackups(String jobPrefix, int finishedStep) {
		// delete all files of old supersteps
		synchronized (backup) {
			for (File f : backup.listFiles()) {
				String fName = f.getName();
				if (fName.startsWith(jobPrefix)) {
					String fStep = fName.substring(fName.lastIndexOf('-')+1, fName.indexOf('.'));
					int fStepNumber = Integer.parseInt(fStep);
					if (fStepNumber <= finishedStep) {
						if (!f.delete()) {
							System.err.println("error deleting old file in backup directory: " + f.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	public void signBackupCopy (String stepBackupName) throws IOException {
		if (signingActive) {
			// create timestamp for process state backup copy
			File fileToTimestamp = new File(backup, stepBackupName);
			TimestampCertificate timestamp;
			try (InputStream toTimestamp = new FileInputStream(fileToTimestamp)) {
				timestamp = staClient.requestTimestamp(toTimestamp, nStaAuthorities);
			}
			// output timestamp to file
			ObjectOutputStream certOut = new ObjectOutputStream(new FileOutputStream(new File(backup, stepBackupName+".cert")));
			certOut.writeObject(timestamp);
			certOut.close();

			if (debug) {
				// test stub: display INFO about received timestamp
				System.out.println("obtained certificate for process state backup " + stepBackupName + ":");
				if (timestamp instanceof Timestamp) {
					printTimestamp((Timestamp)timestamp);
				} else if (timestamp instanceof MultiTimestamp) {
					MultiTimestamp multi = (MultiTimestamp) timestamp;
					System.out.println("\ttimestamp responses = "+multi.getResponses().length);
					for (Timestamp mt : multi.getResponses()) {
						printTimestamp(mt);
					}
				} else {
					System.out.println("\tunrecognized timestamp instance");
				}
			}
		}
	}

	/**
	 * Print information about the given timestamp.
	 * 
	 * @param stamp
	 *            A timestamp.
	 */
	private void printTimestamp (Timestamp stamp) {
		TimestampWrapper wrapper = new TimestampWrapper(null, stamp);
		System.out.println("\tTimestamp={");
		System.out.println("\t   status = " + stamp.getStatus());
		System.out.println("\t   authority = " + stamp.getPrincipal());
		System.out.println("\t   round = " + wrapper.getRound());
		System.out.println("\t   time = " + (new DateTimeDateFormat()).format(wrapper.getRoundTime().getTime()));
		System.out.println("\t   signature = " + new String(Base64.encode(wrapper.getSignature())));
		System.out.println("\t}");
	}
}
