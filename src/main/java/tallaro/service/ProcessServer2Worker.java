package tallaro.service;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.JobProcess;
import tallaro.NotConnectedException;
import tallaro.ProcessServerException;

/**
 * base rmi-interface which defines methods
 * which a process-server is able to access the worker-node
 *
 */
public interface ProcessServer2Worker extends PpRemote, Any2Any {
    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     * tells the responsible worker that the given process is ready
     * for a shutdown and that only backup-communication should be possible anymore
     *
     * @param p
     * @throws IntegrityException  
     * @throws PpException
     *             on a network error
     */
    public void readyForShutdown(JobProcess p) throws PpException, IntegrityException;
    
    /**
     * tells the supernode that the communication-target-computer
     * for the given process can be reserved now and that it will possible
     * to perform a migration (in the sync-method) 
     * 
     * @param p
     * @throws IntegrityException  
     * @throws PpException on a network error
     */
    public void migrationNowFeasible(JobProcess p) throws PpException, IntegrityException;

    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     *
     * @param process
     * @throws PpException on a network error
     */
    public void processExited(JobProcess process) throws PpException;
    
    /**
     * tells the consumer that the given process has migrated to a new worker
     * 
     * @param p
     * @param migrationFinished
     * @throws IntegrityException  
     * @throws InternalException 
     * @throws PpException on a network error
     * @throws NotConnectedException 
     */
    public void processMigrated(JobProcess p, boolean migrationFinished) throws MalformedURLException, PpException, IntegrityException, InternalException, NotConnectedException;
    
    // backup-methods
    
    /**
     * prepares a process-object at the given worker for the given process
     * to receive data from the given consumer
     * 
     * @param workerId
     * @param p
     * @param consumerUrl
     * @throws PpException on a network error
     * @throws NotConnectedException 
     */
    public String prepareRemoteWorkerForProcess(String workerId, JobProcess p, URL consumerUrl) throws MalformedURLException, PpException, IntegrityException, NotConnectedException, ProcessServerException;
    
    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     * asks the consumer to sign the backup that was stored with the given id
     * 
     * @param backupId
     * @throws IOException 
     * @throws PpException on a network error
     */
    public void signBackupCopy(String backupId) throws IOException, PpException;
    
    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     * fetches the backup-data from the provided stream
     * unpacks the backup and sends the data to the process-server that can be identified with backupId
     * if the unpacking process fails any allocated files must be removed
     * 
     * 
     * @param backupId
     * @param from
     * @throws IOException 
     * @throws ClassNotFoundException 
     * @throws PpException on a network error
     */
    public void fetchBackupCopy(String backupId, URL from) throws IOException, ClassNotFoundException, PpException;

    /**
     * deletes the backups of the job prefix whose superstep is at most finishedStep
     * 
     * @param jobPrefix 
     * @param finishedStep
     * @throws PpException
     *             on a network error
     */
    public void deleteOldBackups(String jobPrefix, int finishedStep) throws PpException;
}
