package tallaro.service;

import java.io.Serializable;

import padrmi.PpRemote;
import padrmi.exception.PpException;

import tallaro.Job;

/**
 * base rmi-interface which defines methods
 * which a worker must be able to access any consumer
 *
 */
public interface Worker2Consumer extends PpRemote, Node2Consumer {
    /**
     * tells the consumer that the given process aborted with the given exception
     *
     * @param job
     * @param pid
     * @param e
     * 
     * @throws PpException on a network error
     */
    public void jobAborted(Job job, int pid, Throwable e) throws PpException;
    
    /**
     * tells the consumer that the given process exited normally
     *
     * @param job
     * @param pid
     * 
     * @throws PpException on a network error
     */
    public void processExited(Job job, int pid) throws PpException;
    
    // remote-io-methods

    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     * redirect output from stdout to the responsible consumer-node
     *
     * @param job
     * @param pid
     * @param text
     *            the text to print to stdout The text must included the
     *            supersteps.
     * @throws PpException on a network error
     */
    public void printToStdOut(Job job, int pid, String text) throws PpException;
    
    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     * redirect output from stderr to the responsible consumer-node
     *
     * @param job
     * @param pid
     * @param text
     *            the text to print to stderr The text must included the
     *            supersteps.
     * @throws PpException on a network error
     */
    public void printToStdErr(Job job, int pid, String text) throws PpException;
    
    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     * redirect some data that the consumer should write to the location he
     * stored the data.
     *
     * @param job
     * @param pid
     * @param data
     * 
     * @throws PpException on a network error
     */
    abstract public void writeRawData(Job job, int pid, Serializable data) throws PpException;

    /**
     * <b>can take just long and should be called asynchronous if possible</b>
     * tells the consumer that the given process rolled back to the given superstep
     *
     * @param job
     * @param pid
     * @param superstep
     *
     * @throws PpException on a network error
     */
    public void processRolledBack(Job job, int pid, int superstep) throws PpException;
}
