package tallaro.service;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.Job;

/**
 * base rmi-interface which defines methods
 * which a a node which executes a job should be able
 * to access the consumer
 *
 */
public interface Node2Consumer extends PpRemote, Any2Any {
    /**
     *
     * @param e the throwable that caused the process to die
     * @throws PpException on an network error
     */
    void jobDiedOnError(Job j, int processIndex, Throwable e) throws PpException;
}
