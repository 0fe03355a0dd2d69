package tallaro.service;

import java.net.URL;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.JobProcess;
import tallaro.NotConnectedException;
import tallaro.ProcessServerException;

/**
 * base rmi-interface which defines methods
 * which a consumer or a supernode should be able to access
 * a worker-node
 *
 */
public interface Peer2Worker extends PpRemote, Any2Any {
    /**
     * do a ping to the responsible process-server will be called by
     * dead-process detectors which not trust the hosting-worker only a
     * dedicated test if the process is dead
     *
     * @param p
     * @throws IntegrityException
     * @throws PpException
     *             on a network error
     */
    public void pingProcess(JobProcess p) throws PpException, IntegrityException;

    /**
     * gets the peerId of the workerNode the responsible for the process (which
     * may be not this worker)
     *
     * @param p
     * @return the workerId of the responsible worker-node
     * @throws IntegrityException
     * @throws PpException
     *             on a network error
     */
    public String getProcessServerId(JobProcess p) throws PpException, IntegrityException;

    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     * will allocate and prepare the processserver on the worker for the given
     * process. all further calls to the worker regarding this processes must be
     * redirected to the given worker instead to the one that started the
     * process. i.e. for the supervisor process the worker of processList[0] and
     * for the worker it will be its local process-server-id
     *
     * @param job
     * @param consumerUrl
     * @throws IntegrityException
     * @throws PpException
     *             on a network error
     * @throws NotConnectedException
     *             thrown when the worker is disconnected from the supernode
     */
    public void prepareForProcess(JobProcess job, URL consumerUrl) throws PpException, IntegrityException, NotConnectedException, ProcessServerException;
}
