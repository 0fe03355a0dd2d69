/*
 * Places the processes of parallel jobs on workers and keeps the bookkeeping for them. All methods
 * share two tables: jobs maps each Job to an array indexed by pid, and workers maps worker ids to
 * records holding reported parameters and a count of assigned processes. newJob and workerLeft ask
 * selectProcessors for workers weighted by power divided by current load, then raise those counts,
 * while migration, finishing and job death move or lower them. A job must have been added by
 * newJob before any lookup, migration or finish on it, which otherwise raise IntegrityException.
 */
package tallaro.supernode.sched.simple;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.NotEnoughWorkersException;
import tallaro.supernode.Supernode;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.Scheduler;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;

public class SimpleScheduler extends Scheduler
{
    /**
     * Debug helper that waits 45 seconds after a job starts, then asks the listener to move that
     * job's pid 0 from its worker to another one.
     */
    private class MigrationTest extends Thread
    {
	private Job job;
	private boolean any;

	public MigrationTest(Job job_, boolean any_)
	{
	    job = job_;
	    any = any_;
	}

	public void run()
	{
	    try { Thread.sleep(45000); } catch (InterruptedException e) { }
	    JobProcess[] jobp = (JobProcess[])jobs.get(job);
	    // The job or its pid 0 may have ended meanwhile, and workers may join or leave, so a copy of
	    // their ids is searched.
	    if (jobp == null || jobp[0] == null) return;
	    Iterator workeri = new LinkedList(workers.keySet()).iterator();
	    // Stays null when pid 0's worker is the only one present, and is passed on as the target
	    // unchanged.
	    String other = null;
	    while (workeri.hasNext()) {
		String worker = (String)workeri.next();
		if (!worker.equals(jobp[0].getWorker())) {
		    other = worker;
		    break;
		}
	    }
	    try {
		listener.migrateProcess(jobp[0].getWorker(), other, any?null:jobp[0]);
	    } catch (Exception e) {
		System.err.println("error in MigrationTest thread:");
		e.printStackTrace();
	    }
	}
    }

    private Hashtable jobs = new Hashtable(); // Job objects to JobProcess arrays
    /**
     * Each record's nProcsAssigned must change with every process placed on, moved to or removed
     * from that worker, because selectProcessors divides by it.
     */
    private Hashtable workers = new Hashtable(); // worker IDs to WorkerMetaData

    public SimpleScheduler(SchedulerListener listener_)
    {
        super(listener_);
    }

    public void workerJoined(String jid, StaticParameterContainer sp, DynamicParameterContainer dp)
    {
        // A repeated join under the same id replaces the record, so its count starts again at
        // zero.
        workers.put(jid, new WorkerMetaData(sp, dp));
    }

    public void workerLoadChanged(String jid, DynamicParameterContainer dp)
    {
        // The worker must have joined first; its record is changed in place, so the next selection
        // sees the new load.
        WorkerMetaData wmd = (WorkerMetaData)workers.get(jid);
        wmd.dynamicParams = dp;
    }

    public void workerLeft(String jid)
    {
	// Removed before the loop so reassignment can never pick the leaving worker; its count goes
	// with it.
	workers.remove(jid);
	Iterator jobpai = jobs.values().iterator();
	while (jobpai.hasNext()) {
	    JobProcess[] prox = (JobProcess[])jobpai.next();
	    for (int i=0; i<prox.length; i++) {
		// Each process on the leaving worker gets its own one-worker selection and counts there.
		// When no worker is left, its worker becomes null.
		if (prox[i] != null && jid.equals(prox[i].getWorker())) {
		    try {
			// Counts raised by earlier reassignments in this same loop already weigh on this
			// selection.
			LinkedList sel = selectProcessors(1);
			prox[i].setWorker((String)sel.get(0));
			((WorkerMetaData)workers.get(sel.get(0))).nProcsAssigned++;
		    } catch (NotEnoughWorkersException e) {
			prox[i].setWorker(null);
		    }
		}
	    }
	}
    }

    public void newJob(Job job, RequirementsContainer resources) throws InternalException, NotEnoughWorkersException
    {
        int nprocs = job.getNumberOfProcessors();
        JobProcess[] procs = new JobProcess[nprocs];
	// Selection comes before any change, so when it throws NotEnoughWorkersException neither table
	// has been touched.
	LinkedList workerjids = selectProcessors(nprocs);
	for (int i = 0; i < nprocs; i++) {
	    // Slots are taken from the front of the list; any entries past nprocs stay unused.
	    String workerjid = (String)workerjids.removeFirst();
	    WorkerMetaData wmd = (WorkerMetaData)workers.get(workerjid);
	    wmd.nProcsAssigned++;
	    procs[i] = new JobProcess(job, i, workerjid);
	}
	jobs.put(job, procs);
	// If startProcesses fails, the job entry and its counts are removed again and the cause is
	// wrapped in an InternalException.
	try {
	    listener.startProcesses(procs);
	} catch (Exception e) {
	    for (int i = 0; i < nprocs; i++) ((WorkerMetaData)workers.get(procs[i].getWorker())).nProcsAssigned--;
	    jobs.remove(job);
	    throw new InternalException("error starting job", e);
	}
        // In debug mode the descriptions migtest1 and migtest2 start a MigrationTest; the first
        // names pid 0 explicitly, the second passes null in its place.
        if (Supernode.debug) {
            if (job.getDescription().equals("migtest1")) {
                new MigrationTest(job, false).start();
            } else if (job.getDescription().equals("migtest2")) {
                new MigrationTest(job, true).start();
            }
        }
    }

    public JobProcess[] locateJob(Job job) throws IntegrityException
    {
	// The stored array itself is returned, so a finished pid shows up as a null element.
	JobProcess[] prox = (JobProcess[])jobs.get(job);
	if (prox == null) throw new IntegrityException("no such job");
	return prox;
    }

    public JobProcess locateJobProcess(Job job, int pid) throws IntegrityException
    {
	JobProcess[] prox = (JobProcess[])jobs.get(job);
	if (prox == null) throw new IntegrityException("no such job");
	if (pid < 0 || pid >= prox.length || prox[pid] == null) throw new IntegrityException("no such process");
	return prox[pid];
    }

    public void processMigrated(JobProcess jp, String worker) throws IntegrityException
    {
	JobProcess[] prox = (JobProcess[])jobs.get(jp.getJob());
	if (prox == null) throw new IntegrityException("no such job");
	if (jp.getPid() < 0 || jp.getPid() >= prox.length || prox[jp.getPid()] == null) throw new IntegrityException("no such process");
	((WorkerMetaData)workers.get(prox[jp.getPid()].getWorker())).nProcsAssigned--;
	// The target is read from jp itself; the old worker's count is lowered just above and the new
	// one's raised just below.
	prox[jp.getPid()].setWorker(jp.getWorker());
	((WorkerMetaData)workers.get(prox[jp.getPid()].getWorker())).nProcsAssigned++;
    }

    public void processFinished(JobProcess jp) throws IntegrityException
    {
	JobProcess[] prox = (JobProcess[])jobs.get(jp.getJob());
	if (prox == null) throw new IntegrityException("no such job");
	if (jp.getPid() < 0 || jp.getPid() >= prox.length || prox[jp.getPid()] == null) throw new IntegrityException("no such process");
	((WorkerMetaData)workers.get(prox[jp.getPid()].getWorker())).nProcsAssigned--;
	// The slot is cleared rather than removed so later pids keep their indices; the job stays in
	// the table until jobDied.
	prox[jp.getPid()] = null;
    }

    public void jobDied(Job job) throws IntegrityException
    {
	JobProcess[] prox = (JobProcess[])jobs.remove(job);
	if (prox == null) throw new IntegrityException("no such job");
	// processes that have not finished no longer count on their workers
	for (int i = 0; i < prox.length; i++) {
	    // A null worker comes from workerLeft finding no replacement and has no count to lower.
	    if (prox[i] != null && prox[i].getWorker() != null) ((WorkerMetaData)workers.get(prox[i].getWorker())).nProcsAssigned--;
	}
    }

    /**
     * Returns worker ids, one entry per slot, where a worker may repeat. Each worker's power is
     * cpuPower times availCpuPower divided by assigned processes plus one; its share is that power
     * over the mean, which divides the total by the larger of worker count and nprocs. For
     * example, A of power 8, B of power 4 and nprocs 4 give a mean of 3, so A gets (int)(8/3 +
     * 0.5) = 3 entries and B gets 1.
     */
    private LinkedList selectProcessors(int nprocs) throws NotEnoughWorkersException
    {
	if (workers.isEmpty()) throw new NotEnoughWorkersException("no workers available");
	double totalpower = 0;
	int nworkers = 0;
        Iterator workeri = workers.values().iterator();
	while (workeri.hasNext()) {
	    WorkerMetaData wmd = (WorkerMetaData)workeri.next();
	    nworkers++;
	    totalpower += wmd.staticParams.cpuPower * wmd.dynamicParams.availCpuPower / (wmd.nProcsAssigned+1);
	}
	// A zero total, for example when no worker reports available power, would make the mean zero.
	if (totalpower == 0) throw new NotEnoughWorkersException("no workers available that work properly");
	double meanpower;
	if (nworkers > nprocs) {
	    meanpower = totalpower / nworkers;
	} else {
	    meanpower = totalpower / nprocs;
	}
	int count = 0;
	LinkedList res = new LinkedList();
	workeri = workers.keySet().iterator();
	while (workeri.hasNext()) {
	    String jid = (String)workeri.next();
	    WorkerMetaData wmd = (WorkerMetaData)workers.get(jid);
	    int count2 = (int)(wmd.staticParams.cpuPower * wmd.dynamicParams.availCpuPower / (wmd.nProcsAssigned+1) / meanpower + 0.5);
	    for (int i = 0; i < count2; i++) res.add(jid);
	    // count counts workers visited, not entries added, so at most nprocs workers are looked
	    // at, in the table's key order.
	    if (++count == nprocs) break;
	}
	// Rounding can leave too few entries; counts are not changed here, so every remaining slot
	// goes to the same strongest worker.
	while (res.size() < nprocs) {
	    workeri = workers.keySet().iterator();
	    double maxpower = 0;
	    String maxjid = null;
	    while (workeri.hasNext()) {
		String jid = (String)workeri.next();
		WorkerMetaData wmd = (WorkerMetaData)workers.get(jid);
		if (maxpower < wmd.staticParams.cpuPower * wmd.dynamicParams.availCpuPower / (wmd.nProcsAssigned+1)) {
		    maxpower = wmd.staticParams.cpuPower * wmd.dynamicParams.availCpuPower / (wmd.nProcsAssigned+1);
		    maxjid = jid;
		}
	    }
	    if (maxjid == null) throw new NotEnoughWorkersException("no workers available that work properly");
	    res.add(maxjid);
	}
	return res;
    }
}
