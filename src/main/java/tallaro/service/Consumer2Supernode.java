package tallaro.service;

import java.util.List;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.NotEnoughWorkersException;
import tallaro.supernode.sched.RequirementsContainer;

/**
 * rmi-interface which defines methods which the consumer-node can
 * use to communicate with a supernode
 * most of these methods can take just long and should be
 * called asynchronous if possible
 *
 */
public interface Consumer2Supernode extends PpRemote, Peer2Supernode {

	/**
	 * will register the consumer at its supernode
	 *
 * @throws PpException on a network error
	 */
	public void login() throws PpException;
	
	/**
	 * will be used by the client to postulate a new job
	 *
 * @param jarFileName
	 * @throws InternalException 
	 * @throws PpException on a network error
	 */
	public Job newJob(String jarFileName, int processCount, RequirementsContainer cnt) throws PpException, InternalException, NotEnoughWorkersException;
	
	/**
	 * <b>can take just long and should be called asynchronous if possible</b>
	 * gets the current state of this job i.e. which workers are attached
	 * in which order
	 *
	 * @param job
	 * @throws IntegrityException 
	 * @throws InternalException 
	 * @throws PpException on a network error
	 */
	public JobProcess[] getWorkersAttachedToJob(Job job) throws PpException, IntegrityException, InternalException;
        
        /**
         * gets all active jobs
         *
         *
         * @return all active jobs
         *
         * @throws PpException
         */
        public List<Job> getAllActiveJobs() throws PpException;
	
}
