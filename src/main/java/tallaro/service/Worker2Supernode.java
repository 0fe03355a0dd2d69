package tallaro.service;

import java.util.Set;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.NotEnoughWorkersException;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.StaticParameterContainer;

/**
 * rmi-interface which defines methods which the worker node can
 * use to communicate with the supernode
 * most of these methods can take just long and should be
 * called asynchronous if possible
 *
 */
public interface Worker2Supernode extends PpRemote, Peer2Supernode {

	/**
	 * will register the worker at the supernode
	 * this is a synchron method
	 * 
	 * @param stats will contain all static stats of this supernode
	 * @param state will contain the current state of this node
	 * @throws PpException on a network error
	 * @throws InternalException 
	 */
	public void login(StaticParameterContainer stats, DynamicParameterContainer state) throws PpException, InternalException;
	
	/**
	 * will report the current status (RAM, CPU) to the supernode's proxy-computer
	 * 
	 * @param state will contain the current state of this node
	 * @throws PpException on a network error
	 * @throws InternalException 
	 * @throws IntegrityException 
	 */
	public void reportBack(DynamicParameterContainer state) throws PpException, IntegrityException, InternalException;

	/**
	 * will tell the supernode to call exit on this object
	 * when it dies
	 * 
	 * @param p
	 * @throws IntegrityException 
	 * @throws PpException on a network error
	 */
	public void requestJobExitNotification(Job p) throws PpException, IntegrityException;
	
	/**
	 * will prepare all neccessary datastructes to verify if the given process is really dead on its lost responsible worker
	 * 
	 * @param p
	 * @param superstep
	 * @throws IntegrityException 
	 * @throws PpException on a network error
	 */
	public boolean deadProcessAssumed(JobProcess p, int superstep) throws PpException, IntegrityException;
	
	/**
	 * can take just long and should be called asynchronous if possible
	 * will test if the given process is really lost at the responsible worker-node
	 * 
	 * @param p
	 * @param superstep
	 * @param synchron true if the method should perform synchron the 
	 * 					restore of the missing process else it will
	 * 					return directly and let an anonymous runtime perform the rescheduling
	 * @throws IntegrityException 
	 * @throws InternalException 
	 * @throws NotEnoughWorkersException 
	 * @throws PpException on a network error
	 */
	public void deadProcessVerified(JobProcess p, int superstep, boolean synchron) throws PpException, IntegrityException, InternalException, NotEnoughWorkersException;
	
	/**
	 * will confirm and activate that the given dead but restored process
	 * has been confirmed to be dead and restored and the communication
	 * can continue from the given superstep
	 * 
	 * @param p
	 * @param newPid
	 * @param superstep
	 * @throws IntegrityException 
	 * @throws InternalException 
	 * @throws PpException on a network error
	 */
	public void deadProcessRestored(JobProcess p, int newPid, int superstep) throws PpException, IntegrityException, InternalException;
	
	/**
	 * gets all the workerIds of all the workers on which a backup of the
	 * given job has been stored. this can be different from the current
	 * workers because worker could join or leave since the last backup.
	 * 
	 * @param job
	 * @throws IntegrityException 
	 * @throws PpException on a network error
	 */
	public Set<String> getPreviouslyAttachedWorkers(Job job) throws PpException, IntegrityException;
	
	/**
	 * tells the supernode that a process has exited
	 * 
	 * @param p
	 * @throws PpException on a network error
	 * @throws IntegrityException 
	 * @throws InternalException 
	 */
	public void processExited(JobProcess p) throws PpException, IntegrityException, InternalException;
	
	
	/**
	 * tells the supernode that a migration was aborted
	 * 
	 * @param p
	 * @throws IntegrityException 
	 * @throws PpException on a network error
	 */
	public void migrationAborted(JobProcess p) throws PpException, IntegrityException;
	
	/**
	 * tells the supernode that the process has reached the destination
	 * if this method was not called before the maximum time is reached then the
	 * migration is considered as been failed
	 * 
	 * @param p
	 * @throws IntegrityException 
	 * @throws PpException on a network error
	 * @throws InternalException 
	 */
	public void migrationDestinationReached(JobProcess p) throws PpException, IntegrityException, InternalException;
	
}
