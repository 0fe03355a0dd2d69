package tallaro.service;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.MigrationInProgressException;
import tallaro.NotConnectedException;
import tallaro.bsp.Message;
import tallaro.util.SuperstepMessageListContainer;

/**
 * rmi-interface which defines methods which one worker node can
 * use to communicate with another worker
 * most of these methods can take just long and should be
 * called asynchronous if possible
 *
 */
public interface Worker2Worker extends PpRemote, Peer2Worker {

    /**
     * tells the worker that the migration of the given process has completed
     * @param p
     * @throws IntegrityException 
     * @throws PpException on a network error
     */
    public void migrationCompleted(JobProcess p) throws PpException, IntegrityException;
    
    // backup-methods
    
    /**
     * stores a backup on the given process-server
     * 
     * @param job
     * @param backupId
     * @param from
     * @throws IOException 
     * @throws ClassNotFoundException 
     * @throws PpException
     *             on a network error
     * @throws NotConnectedException 
     * @throws IntegrityException 
     */
    public void storeBackupCopy(Job job, String backupId, URL from) throws IOException, ClassNotFoundException, PpException, IntegrityException, NotConnectedException;
        
    /**
     * tells if a backup has been stored with the given id
     * 
     * @param backupId
     * 
     * @return true if the backup is present
     * @throws PpException on a network error
     */
    public boolean hasBackupCopy(String backupId) throws PpException;
    
    // communication method that will be invoked by bsp
    /**
     * sends the data from the queue at the worker to the destination
     * 
     * @param p
     * @param messageQueue
     * @param superstep
     * 
     * @throws PpException on a network error
     * @throws IntegrityException 
     * @throws MigrationInProgressException 
     */
    public void sendMessages(JobProcess p, List<Message> messageQueue, int superstep) throws PpException, IntegrityException, MigrationInProgressException;
    
    /**
     * sends all the messages at the given worker that are stored for the given process to the given list
     * 
     * @param p
     * @throws PpException on a network error
     * @throws IntegrityException 
     * @throws MigrationInProgressException 
     */
    public SuperstepMessageListContainer pollMessages(JobProcess p, int timeout, int superstep) throws PpException, IntegrityException, MigrationInProgressException;
    
    /**
     * will cause the worker to send the given params to the responsible remote-process of
     * the job and wait (synchron) until the process sends a syncDownReply.
     *
     * @param p identifies the process at a remote process-server
     * @param timeout the timeout in milliseconds that will abort the operation
     * @param superstep the current superstep that is sent to the supervisor
     * @return returns true if a migration is requested
     * @throws PpException on a network error
     * @throws IntegrityException 
     * @throws MigrationInProgressException 
     */
    public boolean syncUp(JobProcess p, int timeout, int superstep) throws PpException, IntegrityException, MigrationInProgressException;

    /**
     * The timeout comes before the superstep here, the reverse of
     * Worker2ProcessServer.syncDown(superstep, timeout). Both are ints, so swapping them still
     * compiles. For superstep 3 and 5000 ms, the call is (p, 5000, 3) here but (3, 5000) there.
     * The same order holds for syncUp and pollMessages in this interface, while sendMessages takes
     * only the superstep, after the queue. p selects the process at the remote worker. There is no
     * result, so a migration request is reported only by syncUp. Failures arrive as PpException
     * for the network, IntegrityException, or MigrationInProgressException.
     */
    public void syncDown(JobProcess p, int timeout, int superstep) throws PpException, IntegrityException, MigrationInProgressException;

}
