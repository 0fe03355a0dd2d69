/*
 * Receives the job events that Consumer relays to each registered listener; jobDiedOnError with
 * pid -1 reports a job-level failure raised while the job's processes were being started, rather
 * than a failure of one process.
 */
package tallaro.user;

import java.io.Serializable;

import tallaro.Job;

/**
 * The <code>ConsumerEventListener</code> receives various events which occur
 * during the execution of a job.
 */
public interface ConsumerEventListener {

	public void jobAborted(Job job, int pid, Throwable cause);

	public void jobDiedOnError(Job job, int pid, Throwable cause);

	public void processExited(Job job, int pid);

	public void processRolledBack(Job job, int pid, int superstep);

	public void jobExited(Job job);

	public void printStatusLine(Job job, int pid, String message);

	public void printToStdOut(Job job, int pid, String message);
	
	public void printToStdErr(Job job, int pid, String message);
	
	public void writeRawData(Job job, int pid, Serializable rawData);
	
	/**
	 * Fired when a job enters waiting or active, and on a job-level start failure.
	 */
	public void jobListChanged();

}
