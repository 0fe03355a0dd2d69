package tallaro.service;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.JobProcess;

/**
 * base rmi-interface which defines methods
 * which a supernode should be able to access the consumer
 *
 */
public interface Supernode2Consumer extends PpRemote, Node2Consumer {
	/**
	 * will be called by a supernode to report to the consumer
	 * that his request has been accepted
	 * and a job has been started
	 * 
 * @param processList 
	 * @throws PpException on an network error
	 */
	public void jobStarted(JobProcess[] processList) throws PpException;
}
