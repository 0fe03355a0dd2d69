/*
 * Command-line client that submits one job through a Consumer and reacts to its events. runBatch
 * keeps retrying the submission every three seconds while not connected. When the job completes,
 * aborts or dies, the handler prints a message, disposes the job and exits with 0 on success or 1
 * otherwise. Output and status events are printed with the sending pid.
 */
package tallaro.user;

import java.io.Serializable;

import tallaro.IntegrityException;
import tallaro.Job;
import tallaro.NotConnectedException;
import tallaro.supernode.sched.RequirementsContainer;

public class BatchJobInterface implements ConsumerEventListener
{
    private Consumer consumer;

    public BatchJobInterface(String configFile) throws Exception
    {
	consumer = new Consumer(configFile);
	// Registering here is what routes the job's events to the handlers below.
	consumer.addConsumerEventListener(this);
    }

    public void jobAborted(Job job, int pid, Throwable t)
    {
	System.err.println("job aborted on pid " + pid + " because of: " + t);
	// A failed dispose is ignored so that the exit still happens.
	try { consumer.disposeJob(job); } catch (IntegrityException e_) { }
	exit(1);
    }

    public void jobDiedOnError(Job job, int pid, Throwable t)
    {
	System.err.println("job died on pid " + pid + " because of: " + t);
	// Prints each nested cause in turn until the chain ends.
	for (Throwable c = t.getCause(); c != null; c = c.getCause()) System.err.println("  caused by: " + c);
	try { consumer.disposeJob(job); } catch (IntegrityException e_) { }
	exit(1);
    }

    public void processExited(Job job, int pid)
    {

    }

    public void processRolledBack(Job job, int pid, int step)
    {

    }

    public void jobExited(Job job)
    {
	System.out.println("job successfully completed");
	try { consumer.disposeJob(job); } catch (IntegrityException e) { }
	exit(0);
    }

    public void printStatusLine(Job job, int pid, String line)
    {
	System.out.println("status message of pid " + pid + ": " + line);
    }

    public void printToStdOut(Job job, int pid, String str)
    {
	System.out.println("[" + pid + "] " + str);
    }

    public void printToStdErr(Job job, int pid, String str)
    {
	System.err.println("[" + pid + "] " + str);
    }

    public void writeRawData(Job job, int pid, Serializable obj)
    {
	System.out.println("received raw data from pid " + pid + ": " + obj);
    }

    public void jobListChanged()
    {

    }

    public void runBatch(String description_,
			 int numberOfProcessors_,
			 String mainClassName_,
			 String[] args_,
			 RequirementsContainer reqs_)
    {
	// Loops until newJob succeeds; only NotConnectedException leads to a retry, while any other
	// failure prints its trace and exits with 1.
	while (true) {
	    try {
		consumer.newJob(description_,
				numberOfProcessors_,
				mainClassName_,
				args_,
				reqs_);
		break;
	    } catch (NotConnectedException e) {
		try {
		    Thread.sleep(3000);
		} catch (InterruptedException e_) { }
	    } catch (Exception e) {
		System.err.println("error executing the batch job:");
		e.printStackTrace();
		exit(1);
	    }
	}
    }

    private void exit(int c)
    {
	// The listener is removed before System.exit so no further events reach this object.
	consumer.removeConsumerEventListener(this);
	System.exit(c);
    }

    public static void main(String[] args_) throws Exception
    {
	// Config file, description, processor count and class name are all required.
	if (args_.length < 4) {
	    System.out.println("usage: java tallaro.user.BatchJobInterface <config file> <desc of job> <# processors> <classname of BSP program> [<program arg 1> <program arg 2> ...]");
	    System.exit(1);
	}

	BatchJobInterface bji = new BatchJobInterface(args_[0]);

	// Arguments after the fourth are handed to the program unchanged.
	String[] progargs = new String[args_.length - 4];
	for (int i = 0; i < progargs.length; i++) {
	    progargs[i] = args_[i+4];
	}

	RequirementsContainer reqs = new RequirementsContainer();
	// no requirements at the moment (not parsed yet)

	bji.runBatch(args_[1],
		     Integer.parseInt(args_[2]),
		     args_[3],
		     progargs,
		     reqs);
    }
}
