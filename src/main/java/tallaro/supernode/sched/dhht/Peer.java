package tallaro.supernode.sched.dhht;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A Peer represents a node in the supernode network.
 * The node has a weight, a position for the hash function, and a unique id (guid).
 * The weight is used to decide how much responsibility the node holds
 * for processes. Each node has a set of processes it is responsible for.
 */
public class Peer extends HashObject implements Serializable, Cloneable, Comparable<Peer>{

	private double weight;
	// Unique Peer ID
	private String guid;
	// Contains all processes that the node is responsible for
	private Hashtable<String, Process> processes = new Hashtable<String, Process>();
	
	// static cpu power of the node
	private double staticcpuPower;
	
	private static final long serialVersionUID = 7573812728572340082L;
	
	/**
	 * Create new peer with weight weightFactor*cpuPower,
	 * hashed by its guid.
	 * @param guid 
	 * @param weightFactor
	 * @param cpuPower
	 */
	public Peer(String guid, double weightFactor, double cpuPower){
		this.guid = guid;
		this.hashByString(this.guid);
		// Weight is the product, so 0 for either factor gives a peer with no interval.
		this.weight = weightFactor * cpuPower;
		this.staticcpuPower = cpuPower;
	}
	
	/**
	 * Create new peer with weight weightFactor*cpuPower and position hashPosition
	 * @param guid
	 * @param weightFactor
	 * @param hashPosition
	 * @param cpuPower
	 */
	public Peer(String guid, double weightFactor, double hashPosition, double cpuPower){
		this.guid = guid;
		this.weight = weightFactor * cpuPower;
		this.hashPosition = hashPosition;
		this.staticcpuPower = cpuPower;
	}
	
	public Hashtable<String, Process> getProcesses() {
		return processes;
	}

	public void setProcesses(Hashtable<String, Process> processes) {
		this.processes = processes;
	}
	
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public double getWeight() {
		return weight;
	}
	
	/**
	 * Slope is 1/weight; a zero weight yields MAX_VALUE so it never matches a real slope.
	 */
	public double getSlope(){
		if(weight == 0)
			return Double.MAX_VALUE;
		return 1/weight;
	}

	public void setWeight(double weight){
		this.weight = weight;
	}
	
	/**
	 * Height of this peer's line at the given position.
	 * The line starts at the hash position and wraps around
	 * at the end of the [0,1) interval.
	 * 
	 * @param position
	 * @return the height, or -1 for a peer with 0 weight
	 */
	public double getHeightAt(double position){
		// never leave the ground with 0 weight
		if(weight == 0)
			return -1;
		// position lies left of the hash position, so the line has wrapped around
		if(position - Math.floor(position) < hashPosition)
			return (position + 1 - hashPosition)/weight;
		// position lies right of the hash position
		return (position - hashPosition)/weight;
	}

	/**
	 * Ordered by guid, consistent with equals and hashCode; Tuple ordering relies on it.
	 */
	@Override
	public int compareTo(Peer other) {
		return guid.compareTo(other.getGuid());
	}
	
	@Override
	public boolean equals(Object other) {
		if(other == null || !(other instanceof Peer))
			return false;
		return guid.equals(((Peer) other).getGuid());
	}
	
	@Override
	public int hashCode() {
		return guid.hashCode();
	}

	public String toString(){
		return "Peer: " + guid + ", " + weight + ", " + hashPosition;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() {
		Peer newPeer = new Peer(guid, weight, this.getHashPosition(), staticcpuPower);
		// The constructor multiplies by cpuPower, so the exact weight is restored here. The
		// process table is new, but the Process objects are shared.
		newPeer.weight = weight;
		newPeer.processes = (Hashtable<String, Process>)processes.clone();
		return newPeer;
	}

	public double getStaticcpuPower() {
		return staticcpuPower;
	}

	public void setStaticcpuPower(double staticcpuPower) {
		this.staticcpuPower = staticcpuPower;
	}
}
