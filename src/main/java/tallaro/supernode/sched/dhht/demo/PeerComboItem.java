package tallaro.supernode.sched.dhht.demo;

import java.awt.Color;

import tallaro.supernode.sched.dhht.Peer;

/**
 * A peer as the worker combo box and the graph show it: its number, colour and name.
 */
public class PeerComboItem {

	/** the peer in the scheduler's envelope */
	private Peer peer;
	/** guid of the peer */
	private String guid;
	/** number shown in the graph and the status lines */
	private int id;
	/** colour of the peer's line */
	private Color color;
	/** text of the combo box entry */
	private String name;

	public Peer getPeer() {
		return peer;
	}

	public void setPeer(Peer peer) {
		this.peer = peer;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The combo box shows this, e.g. "2 (blue)".
	 */
	public String toString() {
		return name;
	}
}
