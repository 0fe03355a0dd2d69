package tallaro.worker.re;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import padrmi.exception.PpException;

import tallaro.AbortedException;
import tallaro.IntegrityException;
import tallaro.JobProcess;
import tallaro.NotConnectedException;
import tallaro.ProcessServerException;

/**
 * What the process server does for the runtime environment of its process: it tells the worker,
 * the supernode and the job owner what happens to the process.
 */
public interface ReServices {

	public void processFinished();

	public void processMigrated();

	public void jobAborted(AbortedException cause);

	public void jobDiedOnError(Throwable cause);

	public void superstepCompleted(int superstep, boolean terminate);

	/** null when no migration is pending, otherwise the id of the target worker */
	public String isMigrationExpected();

	/** prepares a process server for the process on the given worker and returns its id */
	public String initRemoteNodeForProcess(String destId, JobProcess process, URL consumer)
		throws MalformedURLException, PpException, IntegrityException, NotConnectedException, ProcessServerException;

	public void migrationFailed(JobProcess process);

	public String getBackupDir();

	public void signBackupCopy(String backupName) throws IOException, PpException;

	public void fetchBackupCopy(String backupName, URL from) throws IOException, ClassNotFoundException, PpException;

	public void deleteOldBackups(String jobPrefix, int finishedStep) throws PpException;
}
