/*
 * Drives the double-hashing demo window on the Swing event thread. Workers and a job are fed
 * straight into the DoubleHashingScheduler behind its GraphPanel, with paints on offscreen images
 * between steps. It checks several things. The combo box and job list must show the expected
 * counts. A much heavier worker must be logged as a move target. The "command-updatesim" action
 * must leave a worker's slope and the status text unchanged. A press and release must move
 * nothing, and dragging a line to twice its slope must leave every process on a worker with the
 * least slope × h. System properties and the default padrmi Server are reset afterwards. A second
 * test expects exit code 255 from a child JVM given a missing config file.
 */
package tallaro.supernode.sched.dhs.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import padrmi.Server;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.Peers;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.StaticParameterContainer;
import tallaro.supernode.sched.dhs.DoubleHashingScheduler;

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

	/**
	 * The workers of the processes, space-separated in process order; equal strings before and
	 * after a step mean no process changed worker.
	 */
	static String workers(JobProcess[] processes) {
		StringBuilder workers = new StringBuilder();
		for (JobProcess p : processes)
			workers.append(p.getWorker()).append(' ');
		return workers.toString();
	}

	@Test
	public void workersAndJobAreDrawnAndAHeavierWorkerTakesProcesses() throws Exception {
		// Skipped rather than failed where there is no display.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// initialised here: on the event thread it can wait for the toolkit thread that waits for it
		Class.forName(MouseEvent.class.getName());
		Properties saved = (Properties) System.getProperties().clone();
		// One-element array so the Runnable can set the window and the finally block can dispose
		// it.
		final DemoGui[] gui = new DemoGui[1];
		try {
			// A failed assertion inside comes back wrapped in an InvocationTargetException, so the
			// test fails.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						gui[0] = new DemoGui("etc/dhs-tallaro-demo.conf");
						GraphPanel panel = find(gui[0].getContentPane(), GraphPanel.class);
						JComboBox combo = find(gui[0].getContentPane(), JComboBox.class);
						JList jobs = find(gui[0].getContentPane(), JList.class);
						// updateJobList draws on the panel's last graphics
						panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
						DoubleHashingScheduler scheduler = panel.getDHSScheduler();
						String[] guids = { "w1", "w2", "w3" };
						// The static factor is 1.0 for each, so these availabilities alone set the
						// capacities.
						double[] weights = { 1.0, 2.0, 0.5 };
						for (int i = 0; i < 3; i++)
							scheduler.workerJoined(guids[i], new StaticParameterContainer(1.0),
									new DynamicParameterContainer(weights[i]));
						panel.updateCombo(combo);
						Job job = new Job(1, "u", "a", 10, "");
						scheduler.newJob(job, new RequirementsContainer());
						panel.updateJobList(jobs);
						assertEquals(3, combo.getItemCount());
						// One list entry per process, ten for this job.
						assertEquals(10, jobs.getModel().getSize());
						// Selecting the first process makes the following paint draw a chosen
						// process.
						jobs.setSelectedIndex(0);
						panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());

						// the worker with the fewest processes becomes far heavier than the others
						String fewest = null;
						int least = Integer.MAX_VALUE;
						for (String guid : guids) {
							int n = 0;
							for (JobProcess p : scheduler.locateJob(job))
								if (p.getWorker().equals(guid))
									n++;
							// The strict < keeps the earlier guid, in w1, w2, w3 order, on a tie.
							if (n < least) {
								least = n;
								fewest = guid;
							}
						}
						// Availability 100 makes this worker far heavier; the log is expected to
						// name its combo id after " to ".
						scheduler.workerLoadChanged(fewest, new DynamicParameterContainer(100));
						String log = find(gui[0].getContentPane(), JTextArea.class).getText();
						assertTrue(log, log.contains(" to " + panel.comboItems.get(fewest).getId()));
						panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());

						// a worker of a snapshot has a CPU factor; the weight shown for it, updated, changes nothing
						scheduler.workerJoined("w4", new StaticParameterContainer(92.86285485805678),
								new DynamicParameterContainer(0.8487064659445116));
						panel.updateCombo(combo);
						combo.setSelectedItem(panel.comboItems.get("w4"));
						JTextArea status = find(gui[0].getContentPane(), JTextArea.class);
						status.setText("");
						// Read before the action so that it can be checked to be left exactly as
						// it was, with delta 0.
						double slope = scheduler.getPeers().get("w4").getSlope();
						gui[0].actionPerformed(new ActionEvent(gui[0], 0, "command-updatesim"));
						assertEquals(slope, scheduler.getPeers().get("w4").getSlope(), 0);
						// The status text was cleared just before, so an empty one means the
						// action wrote nothing.
						assertEquals("", status.getText());

						// a real worker's line pressed and released moves nothing; dragged to twice its
						// slope, every process sits on the worker whose line is lowest at its position
						scheduler.workerJoined("w5", new StaticParameterContainer(60.1), new DynamicParameterContainer(0.5));
						panel.updateCombo(combo);
						String placed = workers(scheduler.locateJob(job));
						double slope5 = scheduler.getPeers().get("w5").getSlope();
						// x for hash position 0.95 across the graph's width.
						int x = (int) (GraphPanel.d_x0 + GraphPanel.d_x1 * 0.95);
						// y of w5's line at 0.95, in the mapping this test uses: y = d_y0 + d_y1 ×
						// (1 − slope5 × 0.95 × 10 / 7). A larger slope gives a smaller y.
						int y = (int) (GraphPanel.d_y0 + GraphPanel.d_y1 * (1 - slope5 * 0.95 * 10 / 7));
						panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
						panel.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
						// Press and release at the same point, with no drag, moved no process.
						assertEquals(placed, workers(scheduler.locateJob(job)));
						panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
						// The same mapping with 2 × slope5, so the drag ends on a line of twice
						// w5's slope.
						y = (int) (GraphPanel.d_y0 + GraphPanel.d_y1 * (1 - 2 * slope5 * 0.95 * 10 / 7));
						panel.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
						panel.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
						// Pixel rounding makes the new slope approximate, so a tenth of slope5 is
						// allowed.
						assertEquals(2 * slope5, scheduler.getPeers().get("w5").getSlope(), slope5 / 10);
						DoubleHashingScheduler.DoubleHashedJob dhj = scheduler.getJobs().get(job);
						for (int i = 0; i < dhj.processes.length; i++) {
							String on = dhj.processes[i].getWorker();
							// This worker's slope × h for hash g[i] must be no greater than that
							// of any peer, its own included.
							double own = scheduler.getPeers().get(on).getSlope() * DoubleHashingScheduler.h(on, dhj.g[i]);
							for (Map.Entry<String, DoubleHashingScheduler.Peer> peer : scheduler.getPeers().entrySet())
								assertTrue(on, own <= peer.getValue().getSlope() * DoubleHashingScheduler.h(peer.getKey(), dhj.g[i]));
						}

						// a worker that takes processes is drawn, with and without a chosen process, and
						// its line pressed and released, before the combo box is refreshed
						scheduler.workerJoined("w6", new StaticParameterContainer(1000), new DynamicParameterContainer(1));
						jobs.clearSelection();
						panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
						jobs.setSelectedIndex(0);
						panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
						// The y of a slope of 0.001 at x = 0.95, by the same mapping.
						y = (int) (GraphPanel.d_y0 + GraphPanel.d_y1 * (1 - 0.001 * 0.95 * 10 / 7));
						panel.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
						panel.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
						// Checked to within 1e-12, much tighter than the w5 drag, so the release
						// has to leave w6's slope at 0.001.
						assertEquals(0.001, scheduler.getPeers().get("w6").getSlope(), 1e-12);
					} catch (Exception e) {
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
		// The child's exit code comes first in run's output, followed by what it printed.
		String out = Peers.run(30, DemoGui.class.getName(), "etc/no-such.conf");
		assertTrue(out, out.startsWith("255\n") && out.contains("FileNotFoundException"));
	}
}
