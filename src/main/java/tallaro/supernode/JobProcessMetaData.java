package tallaro.supernode;

import tallaro.JobProcess;

/**
 * What the supernode knows of one process of a job.
 */
public class JobProcessMetaData {
	/** the process as its scheduler placed it; null until placed */
	public JobProcess process = null;
	public boolean exited = false;
	/** the worker that restores the process after its worker died; null when none does */
	public String restoringWorker = null;
}
