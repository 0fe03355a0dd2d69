package tallaro.service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.JobProcess;
import tallaro.MigrationInProgressException;
import tallaro.bsp.Message;
import tallaro.util.SuperstepMessageListContainer;

/**
 * base rmi-interface which defines methods
 * which a worker can access a process-server on
 * any worker-node (not which must be this node)
 *
 */
public interface Worker2ProcessServer extends PpRemote, Any2Any {
    /**
     * does a ping to the process-server which is responsible
     * for the given process-id. used to confirm that a process
     * is dead
     *
     * @throws PpException on a network error
     * @throws IntegrityException 
     */
    public void pingProcess() throws PpException, IntegrityException;
    
    /**
     * tells the worker to prepare for a migration i.e. the next upcoming sync
     * operation must not be perform any local operations. the worker must not
     * start local communication when the local process reaches its sync
     * operation but the attached supernode. the supernode will act as an proxy
     * and perform the reschedule of the process.
     *
     * this method will be used by the supernode to communicate with the worker
     * it is not allowed to call this method par your own.
     *
     * @param workerId
     * @throws IntegrityException 
     * @throws PpException on a network error
     */
    public void migrationExpected(String workerId) throws PpException, IntegrityException;
    
    // service methods which are invoked by worker nodes

    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     *
     * @throws PpException on a network error
     */
    public void shutdown() throws PpException;

    /**
     * this method will setup a migration-server at the process-server to take
     * part in any further migration of the process
     * this method exists to save exported-references because
     * with the creation of the migration-server a redirection
     * of the exported-reference will occur
     *
     * @throws PpException on a network error
     */
    public void createMigrationServer() throws PpException;

    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     * will cause the process-server to instantiate a new migratable-object
     * in an own-thread
     *
     * @param allocatedWorkers
     * @param processIndex
     * @param consumerUrl
     * @param classname
     * @param state
     * @throws IntegrityException 
     * @throws PpException on a network error
     */
    public void runProcess(JobProcess[] allocatedWorkers, int processIndex, URL consumerUrl, String classname, byte[] state) throws MalformedURLException, PpException, IntegrityException;

    /**
     * completes a migration i.e. the process can go back to work after its
     * migration cancels can be called to cancel a restart-
     * 
     * this method will be called asynchronous you have to make a shure that on
     * every exception the old process is restored again. e.g. with the old
     * process-object. the abort of the migration must be the last step of the
     * restart process. therefore you to figure out what to do:
     * restore-old-process
     * - keep the old process-object+models and resume with the communication
     * - cleanup-new-process-data-test and abort-now restarting new process
     * - make the process-server go back to work
     *
     * @throws IntegrityException if the process is not known
     * @throws PpException on a network error
     */
    public void migrationCompleted() throws PpException, IntegrityException;

    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     * tells the process server to cancel any pending operations and only
     * backup-related operations will be accepted for the next time
     *
     * @throws IntegrityException 
     * @throws PpException on a network error
     */
    public void prepareCancelExecution() throws PpException, IntegrityException;
    
    /**
     * tells the process-server to restart the given process from a backup
     *
     * @param pid
     * @throws IntegrityException 
     * @throws PpException on a network error
     */
    public void superviseProcessRestart(int pid) throws PpException, IntegrityException;

    /**
     * tells the process server that a dead process was succesfully restored
     * the process that is already running will be notified and can
     * continue the communication
     *
     * @param pid
     * @throws PpException on a network error
     */
    public void deadProcessRestored(int pid) throws PpException, IntegrityException;

    // communication method that will be invoked by bsp
    /**
     * sends the data from the queue at the worker to the destination
     * 
     * @param messageQueue
     * @param superstep
     * 
     * @throws PpException on a network error
     * @throws IntegrityException 
     * @throws MigrationInProgressException 
     */
    public void sendMessages(List<Message> messageQueue, int superstep) throws PpException, IntegrityException, MigrationInProgressException;
    
    /**
     * sends all the messages at the given worker that are stored for the given process to the given list
     * 
     * @param superstep
     * @param timeout
     * @throws PpException on a network error
     * @throws IntegrityException 
     * @throws MigrationInProgressException 
     */
    public SuperstepMessageListContainer pollMessages(int superstep, int timeout) throws PpException, IntegrityException, MigrationInProgressException;
    
    /**
     * will cause the worker to send the given params to the supervisor-process of
     * the job and wait (synchron) until the supervisor-process sends a syncDownReply.
     *
     * @param superstep the current superstep that is sent to the supervisor
     * @param timeout the timeout in milliseconds that will abort the operation
     * @return returns true if a migration is requested
     * @throws PpException on a network error
     * @throws IntegrityException 
     * @throws MigrationInProgressException 
     */
    public boolean syncUp(int superstep, int timeout) throws PpException, IntegrityException, MigrationInProgressException;

    /**
     * Counterpart of syncUp, taking the same arguments in the same order: superstep first, then
     * timeout, which syncUp documents as milliseconds. Code that deals with both this interface
     * and Worker2Worker must watch this order. There, syncDown, syncUp and pollMessages take the
     * timeout before the superstep. Both are ints, so a swap compiles without complaint and sends
     * the timeout as a superstep number. For superstep 3 and a 5000 ms timeout, the arguments are
     * (p, 5000, 3) on Worker2Worker but (3, 5000) here. Unlike the Worker2Worker methods, there is
     * no JobProcess argument; the process is the one this process-server stands for. It returns
     * nothing, so a migration request can only be learned from the boolean result of syncUp. Like
     * sendMessages, pollMessages and syncUp, it can end in MigrationInProgressException. Callers
     * handle that apart from PpException for network errors and IntegrityException.
     */
    public void syncDown(int superstep, int timeout) throws PpException, IntegrityException, MigrationInProgressException;
}
