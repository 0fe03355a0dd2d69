/*
 * Holds one job process's description, job id and process id as an entry for the jobs list, which
 * adds one entry per process.
 */
package tallaro.supernode.sched.dhht.demo;

public class JobItem {


	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getJobID() {
		return jobID;
	}
	public void setJobID(long jobid) {
		this.jobID = jobid;
	}
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}

	/** name of this job */
	private String name;
	/** id of this job */
	private long jobID;
	/** process id */
	private int pid;
	
	/**
	 * Package-private, so only classes in this demo package can create entries.
	 */
	JobItem(String name, long jobID, int pid) {
		this.name=name;
		this.jobID=jobID;
		this.pid=pid;
	}
	
	/**
	 * Gives the text the list shows, for example "sort, jobid 7, pid 2".
	 */
	public String toString() {
		return this.name + ", jobid " + this.jobID+", pid "+this.pid;
	}
}
