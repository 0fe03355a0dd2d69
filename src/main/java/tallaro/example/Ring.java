package tallaro.example;

import java.io.Serializable;

import tallaro.AbortedException;
import tallaro.bsp.BSP;
import tallaro.bsp.BSPProgram;
import tallaro.bsp.Message;

/**
 * Example BSP program: in each superstep every process sends its pid to the next process around
 * the ring and prints what it received. The optional argument is the number of supersteps (3).
 */
public class Ring implements BSPProgram {

	public void bspMain(BSP bsp, Serializable param) throws AbortedException {
		String[] args = (String[]) param;
		int steps = args != null && args.length > 0 ? Integer.parseInt(args[0]) : 3;
		int next = (bsp.getProcessId() + 1) % bsp.getNumberOfProcessors();
		try {
			for (int i = 0; i < steps; i++) {
				bsp.send(next, Integer.valueOf(bsp.getProcessId()));
				bsp.sync();
				for (Message m : bsp.getMessages())
					bsp.printStdOut("superstep " + i + ": received " + m.getContent() + " from " + m.getSender());
			}
		} catch (Exception e) {
			bsp.abort("ring failed: " + e);
		}
	}
}
