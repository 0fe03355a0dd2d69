/*
 * Names one process of a job by the pair of job and pid, and carries the id of the worker hosting
 * it as a changeable extra. Equality, hashing and ordering use only job and pid, so an instance
 * stays the same key in sets and maps after setWorker changes its worker.
 */
package tallaro;

import java.io.Serializable;

public class JobProcess implements Serializable, Comparable<JobProcess> {
    public static final long serialVersionUID = 1L;
    private Job job;
    private int pid;
    private String worker;

    public JobProcess() {
    }

    public JobProcess(Job job, int pid, String worker) {
        this.job = job;
        this.pid = pid;
        this.worker = worker;
    }

    @Override
    public int hashCode() {
        return job.hashCode() + pid;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof JobProcess)) {
            return false;
        }

        JobProcess j = (JobProcess) o;
        return job.equals(j.job) && pid == j.pid;
    }
    
    /**
     * Sorts by job first, then by ascending pid; e.g. two processes of one job with pids 2 and 5
     * compare as -1.
     */
    @Override
    public int compareTo(JobProcess o) {
        if (!job.equals(o.job)) {
            return job.compareTo(o.job);
        }
        
        if (pid < o.pid) {
            return -1;
        } else if (pid > o.pid) {
            return 1;
        }
        
        return 0;
    }

    @Override
    public String toString() {
        return "job: " + job + " pid: " + pid + " worker: " + worker;
    }

    public Job getJob() {
        return job;
    }

    public int getPid() {
        return pid;
    }

    public String getWorker() {
        return worker;
    }

    public void setWorker(String worker) {
        this.worker = worker;
    }
}
