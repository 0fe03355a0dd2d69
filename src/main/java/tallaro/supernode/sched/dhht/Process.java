package tallaro.supernode.sched.dhht;

import tallaro.JobProcess;

 /**
 * A process represents a job on the supernode network.
 * It has a hash position and knows which job process
 * represents it.
 */
public class Process extends HashObject{
	private JobProcess jobProcess;
	private boolean isMigrating;
	private String target;
	
	private static final long serialVersionUID = 398885355832120989L;
	
	/**
	 * Creates a new process for the given JobProcess.
	 * The hash position is chosen at random.
	 * @param jp jobProcess
	 */
	public Process(JobProcess jp){
		this.jobProcess = jp;
		// The position does not come from the job process, so two Processes for the same job
		// process need not share a position.
		this.hashRandom();
	}
	
	public JobProcess getJobProcess() {
		return jobProcess;
	}

	public void setJobProcess(JobProcess jobProcess) {
		this.jobProcess = jobProcess;
	}

	public boolean isMigrating() {
		return isMigrating;
	}

	public void setMigrating(boolean isMigrating) {
		this.isMigrating = isMigrating;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
}
