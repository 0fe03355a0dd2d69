package tallaro.supernode.sched.dhs.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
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
import tallaro.JobProcess;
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

	@Test
	public void workersAndJobAreDrawnAndAHeavierWorkerTakesProcesses() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Properties saved = (Properties) System.getProperties().clone();
		final DemoGui[] gui = new DemoGui[1];
		try {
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
						double[] weights = { 1.0, 2.0, 0.5 };
						for (int i = 0; i < 3; i++)
							scheduler.workerJoined(guids[i], new StaticParameterContainer(1.0),
									new DynamicParameterContainer(weights[i]));
						panel.updateCombo(combo);
						Job job = new Job(1, "u", "a", 10, "");
						scheduler.newJob(job, new RequirementsContainer());
						panel.updateJobList(jobs);
						assertEquals(3, combo.getItemCount());
						assertEquals(10, jobs.getModel().getSize());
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
							if (n < least) {
								least = n;
								fewest = guid;
							}
						}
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
						double slope = scheduler.getPeers().get("w4").getSlope();
						gui[0].actionPerformed(new ActionEvent(gui[0], 0, "command-updatesim"));
						assertEquals(slope, scheduler.getPeers().get("w4").getSlope(), 0);
						assertEquals("", status.getText());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		} finally {
			if (gui[0] != null)
				gui[0].dispose();
			Server.stopDefaultServer();
			System.setProperties(saved);
		}
	}
}
