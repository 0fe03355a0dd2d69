package tallaro.supernode.sched;

import java.net.MalformedURLException;

import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.JobProcess;
import tallaro.MigrationInProgressException;

/**
 * Carries out what a scheduler decides: on the grid this is the supernode, in the simulations a
 * listener that only records it.
 */
public interface SchedulerListener {

	/** starts the given processes on the workers they name */
	public void startProcesses(JobProcess[] processes) throws IntegrityException, InternalException;

	/**
	 * migrates a process from one worker to another; with process null, any process running on
	 * from
	 */
	public void migrateProcess(String from, String to, JobProcess process)
			throws MalformedURLException, IntegrityException, MigrationInProgressException, PpException;

	/** ends the given process on its worker */
	public void killProcess(JobProcess process);
}
