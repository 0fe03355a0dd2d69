/*
 * Announces one newly built job when executed, first to the listener and then to each given
 * scheduler in argument order, always with no requirements.
 */
package tallaro.supernode.sched.mimic;

import tallaro.InternalException;
import tallaro.Job;
import tallaro.NotEnoughWorkersException;
import tallaro.supernode.sched.Scheduler;

class NewJob extends Event {
	final Job job;

	public NewJob(double dTime, long jobID, String username, String information, int nop) {
		super(dTime);
		this.job = new Job(jobID,username,information,nop,null);
	}

	@Override
	public void execute(MiniSchedulerListener target, Scheduler... schedulers)
			throws InternalException, NotEnoughWorkersException {
		target.newJob(job);
		for(Scheduler sched : schedulers) sched.newJob(job, null);
	}

}
