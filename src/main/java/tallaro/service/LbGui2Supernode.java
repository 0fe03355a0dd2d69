package tallaro.service;

import padrmi.PpRemote;
import padrmi.exception.PpException;

/**
 * rmi-interface which defines methods which the lbGui-node
 * uses to communicate with its supernode
 *
 */
public interface LbGui2Supernode extends PpRemote {
	/**
	 * <b>can take just long and should be called asynchronous if possible</b>
	 * will return a copy of the routing table.
	 *
	 * @return schedule-snapshot taken from the current routing table
	 */
	public Object getScheduleSnapshot() throws PpException;
}
