package tallaro.example;

import java.io.IOException;
import java.io.Serializable;

import padmig.lib.SaveStack;
import padmig.lib.StackFrame;

import tallaro.AbortedException;
import tallaro.bsp.BSPMigratable;
import tallaro.bsp.BSPMigratableProgram;
import tallaro.bsp.Message;

/**
 * Example migratable BSP program: the ring of Ring, with its step counter and a running sum of
 * what each process received in fields, so that it goes on where it was when bspMain is called
 * again after a migration or a restore. Arguments: the number of supersteps (3) and a pause in
 * each superstep in milliseconds (0).
 */
public class MigratableRing implements BSPMigratableProgram {

	private static final long serialVersionUID = 1L;

	private int step = 0;
	private long sum = 0;

	public void bspMain(BSPMigratable bsp, Serializable param, StackFrame stackFrame) throws SaveStack, AbortedException {
		String[] args = (String[]) param;
		int steps = args != null && args.length > 0 ? Integer.parseInt(args[0]) : 3;
		long pause = args != null && args.length > 1 ? Long.parseLong(args[1]) : 0;
		int next = (bsp.getProcessId() + 1) % bsp.getNumberOfProcessors();
		try {
			while (true) {
				for (Message m : bsp.getMessages()) {
					sum += (Integer) m.getContent();
					bsp.printStdOut("superstep " + (step - 1) + ": received " + m.getContent() + " from " + m.getSender() + ", sum " + sum);
				}
				if (step == steps) return;
				Thread.sleep(pause);
				bsp.send(next, Integer.valueOf(bsp.getProcessId()));
				step++;
				bsp.sync();
			}
		} catch (IOException e) {
			bsp.abort("ring failed: " + e);
		} catch (ClassNotFoundException e) {
			bsp.abort("ring failed: " + e);
		} catch (InterruptedException e) {
			bsp.abort("ring interrupted");
		}
	}
}
