/*
 * Holds a job's description, id and process id for one job-list entry; toString gives the shown
 * text, and GraphPanel matches entries by job id and pid.
 */
package tallaro.supernode.sched.dhs.demo;

public class JobItem {
    private String name;
    private long jobID;
    private int pid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getJobID() {
        return jobID;
    }

    public void setJobID(long jobID) {
        this.jobID = jobID;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    JobItem (String name, long jobID, int pid)
    {
        this.name = name;
        this.jobID = jobID;
        this.pid = pid;
    }

    public String toString()
    {
        return name + ", jobid " + jobID + ", pid " + pid;
    }
}
