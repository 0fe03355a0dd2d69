package tallaro.service;

import java.net.MalformedURLException;
import java.net.URL;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.JobProcess;

/**
 * rmi-interface which defines methods which the consumer-node can
 * use to communicate with a worker-node
 * most of these methods can take just long and should be
 * called asynchronous if possible
 *
 */
public interface Consumer2Worker extends PpRemote, Peer2Worker {

	/**
	 * can take just long and should be called asynchronous if possible
	 * will cause the worker to instantiate a new migratable-object
	 *
	 * @param allWorkers
	 * @param processIndex
	 * @param fromURL
	 * @param className
	 * @param parameter
	 * @throws IntegrityException 
	 * @throws PpException on a network error
	 */
	public void runProcess(JobProcess[] allWorkers, int processIndex, URL fromURL, String className, byte[] parameter) throws MalformedURLException, PpException, IntegrityException;
	
}
