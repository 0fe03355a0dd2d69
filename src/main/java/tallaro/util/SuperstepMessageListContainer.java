/*
 * Bundles a superstep number with its list of BSP messages in one serializable object, filled by
 * the constructor.
 */
package tallaro.util;

import java.io.Serializable;
import java.util.List;

import tallaro.bsp.Message;

public class SuperstepMessageListContainer implements Serializable {
	/** dummy serial number */
	private static final long serialVersionUID = 1L;
	
	public int superstep;
	public List<Message> messageList;
	/**
	 * Keeps the caller's list reference itself, so later changes to that list show through here.
	 */
	public SuperstepMessageListContainer(int superstep, List<Message> messageList) {
		this.superstep = superstep;
		this.messageList = messageList;
	}
}
