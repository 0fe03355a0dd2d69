package tallaro.service;

import java.net.MalformedURLException;
import java.net.URL;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;

/**
 * base rmi-interface which defines methods
 * which a worker or a consumer should be able to access a supernode
 *
 */
public interface Peer2Supernode extends PpRemote, Any2Any {
	/**
	 * logout can be called to remove all references to this peer
	 * to be called at the end of the lifecycle of a peer
	 *
	 * @throws PpException on a network error
	 * @throws InternalException 
	 */
	public void logout() throws PpException, InternalException;
	
	/**
	 * gets the url of a resolved-peerId
	 * 
	 * @param peerId
	 * @return the url of the consumer, has been registered with his peerId
	 * @throws MalformedURLException
	 * @throws IntegrityException 
	 * @throws PpException on a network error
	 */
	public URL getConsumerUrl(String peerId) throws MalformedURLException, PpException, IntegrityException;

	/**
	 * gets the url of a resolved-peerId
	 * 
	 * @param peerId
	 * @return the url of the worker, has been registered with his peerId
	 * @throws MalformedURLException
	 * @throws IntegrityException 
	 * @throws PpException on a network error
	 */
	public URL getWorkerUrl(String peerId) throws MalformedURLException, PpException, IntegrityException;
	
	/**
	 * resolves a process of a job to the id of the worker
	 * which is responsible for the remote-process-object
	 * 
	 * @param job
	 * @param pid
	 * @return the workerId of the worker-node responsible for the process
	 * @throws IntegrityException 
	 * @throws InternalException 
	 * @throws PpException on a network error
	 */
	public String locateProcess(Job job, int pid) throws PpException, IntegrityException, InternalException;

	/**
	 * <b>can take just long and should be called asynchronous if possible</b>
	 * reports a dead worker to the supernode
	 *
	 * @param peerId
	 * @throws InternalException 
	 * @throws PpException on a network error
	 */
	public void reportDeadWorker(String peerId) throws PpException, InternalException;
	
	/**
	 * will cause all processes of the job to die and the workers
	 * will be set to idle again
	 * 
	 * @param job
	 * @throws IntegrityException 
	 * @throws InternalException 
	 * @throws PpException on a network error
	 */
	public void killJob(Job job) throws PpException, IntegrityException, InternalException;
}
