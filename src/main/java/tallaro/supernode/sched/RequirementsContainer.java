package tallaro.supernode.sched;

import java.io.Serializable;

/**
 * Hardware requirements of a job: the weight of speed against memory, the memory in MB and the
 * cache sizes in kB.
 */
public class RequirementsContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	public double speedWeight = 1.0;
	public int memory, l1, l2;

	/** no requirements */
	public RequirementsContainer() {
	}

	public RequirementsContainer(double speedWeight, int memory, int l1, int l2) {
		this.speedWeight = speedWeight;
		this.memory = memory;
		this.l1 = l1;
		this.l2 = l2;
	}
}
