package tallaro.service;

import padrmi.PpRemote;
import padrmi.exception.PpException;

/**
 * base rmi-interface which defines methods
 * which node should be able to access any remote node
 *
 */
public interface Any2Any extends PpRemote {
    /**
     * will be used to programatically check
     * if a node is still online or not
     *
     * Can take just long and will be called if required.
     * No special throws are defined because all kinds of exceptions
     * like a timeout are fine to determine that the node
     * is dead.
     *
     * @throws PpException
     */
    public void ping() throws PpException;
}
