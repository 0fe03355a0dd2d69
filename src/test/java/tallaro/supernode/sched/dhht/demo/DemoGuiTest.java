/*
 * Drives the DHHT demo window on the Swing event thread. Workers and a job are fed straight into
 * the scheduler behind its GraphPanel, the combo box and job list are refreshed, and paint is
 * called on an offscreen image after each step to exercise drawing. It checks that a worker made
 * much heavier is logged as a move target, and that a press and release on a new worker's line
 * leaves its weight unchanged. System properties are restored and the default padrmi Server
 * stopped afterwards. A second test expects exit code 255 from a child JVM given a missing config
 * file.
 */
package tallaro.supernode.sched.dhht.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import padrmi.Server;
import tallaro.Job;
import tallaro.Peers;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.StaticParameterContainer;
import tallaro.supernode.sched.dhht.DHHTScheduler;
import tallaro.supernode.sched.dhht.Peer;

/** Needs a display (e.g. xvfb-run); skipped without one. */
public class DemoGuiTest {

	@SuppressWarnings("unchecked")
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return (T) child;
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void workersAndJobAreDrawnAndAHeavierWorkerTakesProcesses() throws Exception {
		// Skipped rather than failed where no display exists.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// initialised here: on the event thread it can wait for the toolkit thread that waits for it
		Class.forName(MouseEvent.class.getName());
		Properties saved = (Properties) System.getProperties().clone();
		// One-element array so the anonymous Runnable can set the window and the finally block can
		// still dispose it.
		final DemoGui[] gui = new DemoGui[1];
		try {
			// An assertion error, or the RuntimeException wrapping a checked exception, reaches
			// this thread wrapped in an InvocationTargetException, so the test still fails.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						gui[0] = new DemoGui("etc/my-tallaro-demo.conf");
						GraphPanel panel = find(gui[0].getContentPane(), GraphPanel.class);
						JComboBox combo = find(gui[0].getContentPane(), JComboBox.class);
						JList jobs = find(gui[0].getContentPane(), JList.class);
						DHHTScheduler scheduler = panel.getScheduler();
						String[] guids = { "w1", "w2", "w3" };
						// The static factor is 1.0 for each, so these availabilities alone set the
						// weights.
						double[] weights = { 1.0, 2.0, 0.5 };
						for (int i = 0; i < 3; i++)
							scheduler.workerJoined(guids[i], new StaticParameterContainer(1.0),
									new DynamicParameterContainer(weights[i]));
						panel.updateCombo(combo);
						scheduler.newJob(new Job(1, "u", "a", 10, ""), new RequirementsContainer());
						panel.updateJobList(jobs);
						assertEquals(3, combo.getItemCount());
						// The job list has one entry per process: ten for this one job.
						assertEquals(10, jobs.getModel().getSize());
						panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());

						// the worker with the fewest processes becomes far heavier than the others
						Peer fewest = null;
						// The strict < keeps the first peer met in map order on a tie.
						for (Peer p : scheduler.getLowerEnvelope().getPeers().values())
							if (fewest == null || p.getProcesses().size() < fewest.getProcesses().size())
								fewest = p;
						// Availability 100 against 1.0, 2.0 and 0.5 makes this worker much
						// heavier; the log is then expected to name its combo id after " to ".
						scheduler.workerLoadChanged(fewest.getGuid(), new DynamicParameterContainer(100));
						String log = find(gui[0].getContentPane(), JTextArea.class).getText();
						assertTrue(log, log.contains(" to " + panel.comboItems.get(fewest.getGuid()).getId()));
						panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());

						// a worker that takes processes is drawn, and its line pressed at its foot and
						// released, before the combo box is refreshed
						scheduler.workerJoined("w4", new StaticParameterContainer(1.0), new DynamicParameterContainer(1000));
						panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
						Peer w4 = scheduler.getLowerEnvelope().getPeers().get("w4");
						// The point of w4's line at its hash position on the graph's bottom edge:
						// x = d_x0 + d_x1 × position and y = d_y0 + d_y1.
						int x = (int) (GraphPanel.d_x0 + GraphPanel.d_x1 * w4.getHashPosition());
						int y = (int) (GraphPanel.d_y0 + GraphPanel.d_y1);
						panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
						panel.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
						// A press and release with no drag between them leaves w4's weight at
						// exactly 1000 (1.0 × 1000).
						assertEquals(1000, w4.getWeight(), 0);
					} catch (Exception e) {
						// run cannot throw checked exceptions, so they are wrapped.
						throw new RuntimeException(e);
					}
				}
			});
		} finally {
			// gui[0] is null if the constructor threw, so only a window that was built is
			// disposed.
			if (gui[0] != null)
				gui[0].dispose();
			Server.stopDefaultServer();
			System.setProperties(saved);
		}
	}

	@Test
	public void aMissingConfigFileEndsInAnError() throws Exception {
		String out = Peers.run(30, DemoGui.class.getName(), "etc/no-such.conf");
		// run puts the child's exit code first, followed by its output.
		assertTrue(out, out.startsWith("255\n") && out.contains("FileNotFoundException"));
	}
}
