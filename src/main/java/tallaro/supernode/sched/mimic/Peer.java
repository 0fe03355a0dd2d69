/*
 * Holds one worker's GUID, its parameters and its assigned processes. Speed is cpuPower times
 * availCpuPower, so setSpeed must run before getSpeed, and ordering uses the GUID.
 */
package tallaro.supernode.sched.mimic;

import java.util.HashSet;
import java.util.Set;

import tallaro.JobProcess;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.StaticParameterContainer;

class Peer implements Comparable<Peer> {
	public final String GUID;
	StaticParameterContainer staticParams;
	DynamicParameterContainer dynamicParams;
	Set<JobProcess> pendingTPs;
	public Peer(String GUID,StaticParameterContainer staticParams) {
		this.GUID = GUID;
		this.staticParams = staticParams;
		pendingTPs = new HashSet<JobProcess>();
	}
	public void setSpeed(DynamicParameterContainer dynPars) {
		this.dynamicParams = dynPars;
	}
	public double getSpeed() {
		return staticParams.cpuPower*dynamicParams.availCpuPower;
	}

	/**
	 * This overloads rather than overrides Object.equals, so hash collections still compare peers
	 * by identity.
	 */
	public boolean equals(Peer that) {
		return this.GUID.equals(that.GUID);
	}

	public int compareTo(Peer that) {
		return this.GUID.compareTo(that.GUID);
	}

	@Override
	public String toString() {
		return GUID;
	}
}
