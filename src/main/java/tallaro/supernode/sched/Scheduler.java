package tallaro.supernode.sched;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.NotEnoughWorkersException;

/**
 * Places the processes of jobs on workers. The supernode tells it of workers and jobs, and it
 * tells its listener what to start and to migrate.
 */
public abstract class Scheduler {

	protected SchedulerListener listener;

	public Scheduler(SchedulerListener listener) {
		this.listener = listener;
	}

	public abstract void newJob(Job job, RequirementsContainer requirements)
			throws InternalException, NotEnoughWorkersException;

	public abstract void workerJoined(String worker, StaticParameterContainer staticParams,
			DynamicParameterContainer dynamicParams) throws InternalException;

	public abstract void workerLeft(String worker) throws InternalException;

	public abstract void workerLoadChanged(String worker, DynamicParameterContainer dynamicParams)
			throws InternalException;

	/** p names the new worker, formerWorker the one it came from */
	public abstract void processMigrated(JobProcess p, String formerWorker)
			throws IntegrityException, InternalException;

	public abstract void processFinished(JobProcess p) throws IntegrityException, InternalException;

	public abstract void jobDied(Job job) throws IntegrityException, InternalException;

	public abstract JobProcess[] locateJob(Job job) throws IntegrityException, InternalException;

	public abstract JobProcess locateJobProcess(Job job, int pid)
			throws IntegrityException, InternalException;

	/** the schedule for the demo windows; none by default */
	public Object getScheduleSnapshot() {
		return null;
	}
}
