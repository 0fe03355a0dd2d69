/*
 * Drives the user frontend against a grid from BatchJobTest.startGrid (simple scheduler, two
 * workers) the way a user would: clicking menu items and dialog buttons, then reading back the
 * three job tables and the job windows' text areas. Every test shares one window, so each test
 * uses its own job name to keep its rows apart. Clicks are posted to the Swing event thread. await
 * and awaitLog poll with a time limit. An empty invokeAndWait serves as a barrier, so that events
 * queued before it have run by the time the checks are made.
 */
package tallaro.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tallaro.BatchJobTest;
import tallaro.Peers;

/**
 * The window against a supernode and two workers, driven through its menu items and dialogs. One
 * window for the whole class: its consumer's PadRMI server is the only one of this JVM.
 */
public class UserFrontendTest {

	/**
	 * The configuration that startGrid returns. It is used by the shared window and by the child
	 * JVM of quitEndsTheProgram.
	 */
	private static String consumerConf;
	private static UserFrontend frontend;
	/**
	 * Set by position from the window's component order: waiting, active, finished.
	 */
	private static JTable waiting, active, finished;

	/** opens a window and quits it through the menu (a child JVM, since Quit ends the JVM) */
	public static class Quits {
		public static void main(String[] args) throws Exception {
			final UserFrontend f = new UserFrontend(args[0]);
			f.setVisible(true);
			// Posted to the event thread so that it runs after setVisible. The Quit action ends
			// this child JVM, and that is what the test waits for.
			SwingUtilities.invokeLater(() -> item(f, "Quit").doClick());
		}
	}

	@BeforeClass
	public static void startWindow() throws Exception {
		consumerConf = BatchJobTest.startGrid("tallaro.supernode.sched.simple.SimpleScheduler", 2);
		frontend = new UserFrontend(consumerConf);
		// Fills the job lists once before the window is shown.
		frontend.updateJobList();
		SwingUtilities.invokeAndWait(() -> frontend.setVisible(true));
		List<JTable> tables = components(frontend, JTable.class);
		// The assignments below depend on exactly three tables, in this order.
		assertEquals(3, tables.size());
		waiting = tables.get(0);
		active = tables.get(1);
		finished = tables.get(2);
	}

	@AfterClass
	public static void stopPeers() throws Exception {
		// The consumer is a private field, so reflection is used to shut it down before the window
		// is disposed and the peers are stopped.
		java.lang.reflect.Field consumer = UserFrontend.class.getDeclaredField("consumer");
		consumer.setAccessible(true);
		((Consumer) consumer.get(frontend)).shutdown();
		frontend.dispose();
		Peers.stopAll();
	}

	@Test
	public void createdJobRunsAndEndsFinished() throws Exception {
		submit("create", "tallaro.example.Ring", "3", "0");
		// By the time submit returns, the job may already have moved on, so any of the three
		// tables will do.
		assertTrue(rows(waiting).contains("create") || rows(active).contains("create") || rows(finished).contains("create"));
		awaitLog("create", "create[0]: exited", "create[1]: exited");
		assertTrue(rows(finished).contains("create"));
		assertFalse(rows(active).contains("create"));
	}

	@Test
	public void argumentsAfterALeadingSpaceReachTheProgram() throws Exception {
		// The leading space must not hide the argument. Process 0 gets through superstep 1 but
		// never prints superstep 2, unlike the runs given 3.
		submit("lead", "tallaro.example.Ring", " 2", "0");
		String text = awaitLog("lead", "lead[0]: superstep 1: received 1 from 1", "lead[0]: exited", "lead[1]: exited");
		assertFalse(text, text.contains("lead[0]: superstep 2"));
	}

	@Test
	public void openJobWindowShowsEventLogAndStdoutOfEveryProcess() throws Exception {
		submit("open", "tallaro.example.Ring", "3", "0");
		awaitLog("open", "open[0]: exited", "open[1]: exited");
		select(finished, "open");
		menu("Open Job Window");
		// menu does not wait for its action, so the job window is found by polling.
		JDialog window = (JDialog) await(w -> w.isVisible() && w instanceof JobDialog);
		assertEquals("PUB-Web User Frontend -- Job: open", window.getTitle());
		String text = awaitLog("open", "open[1]: program started", "open[0]: superstep 2: received 1 from 1",
			"open[1]: superstep 2: received 0 from 0");
		// In the combined text, process 0's start line must come before its first superstep line.
		assertTrue(text, text.indexOf("open[0]: program started") < text.indexOf("open[0]: superstep"));
		// The window is hidden, not disposed. jobWindow looks for displayable windows, so this one
		// can still be found.
		SwingUtilities.invokeAndWait(() -> window.setVisible(false));
	}

	@Test
	public void openWithNothingSelectedSaysSo() throws Exception {
		// null clears the selection in all three tables, so nothing is selected.
		select(finished, null);
		menu("Open Job Window");
		assertEquals("no active or finished job(s) selected", answer("OK"));
	}

	@Test
	public void killedJobEndsFinished() throws Exception {
		// A large argument, so the job is still in the active table when it is selected for
		// killing.
		submit("kill", "tallaro.example.Ring", "100000", "0");
		awaitLog("kill", "kill[0]: program started", "kill[1]: program started");
		select(active, "kill");
		menu("Kill Job");
		// answer returns after the Yes click and a barrier, so the finished table can be checked
		// right away.
		assertEquals("do you really want to kill the selected job?", answer("Yes"));
		assertTrue(rows(finished).contains("kill"));
		menu("Update List");
		// Barrier: the list refresh queued by the menu click has run before the tables are read.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(rows(active).contains("kill"));
		assertTrue(rows(finished).contains("kill"));
	}

	@Test
	public void disposedJobGoesWithItsWindow() throws Exception {
		submit("dispose", "tallaro.example.Ring", "2", "0");
		awaitLog("dispose", "dispose[0]: exited", "dispose[1]: exited");
		// Looked up before disposal, so the test can check afterwards that the window went with
		// the job.
		JobDialog window = jobWindow("dispose");
		SwingUtilities.invokeAndWait(() -> window.setVisible(true));
		select(finished, "dispose");
		menu("Dispose Job");
		assertEquals("do you really want to dispose the selected job(s)?", answer("Yes"));
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(rows(finished).contains("dispose"));
		// A window that is not displayable has been disposed.
		assertFalse(window.isDisplayable());
	}

	@Test
	public void missingClassShowsClassNotFound() throws Exception {
		submit("missing", "tallaro.NoSuchProgram", "", "0");
		assertEquals("error performing the requested operation: class not found (tallaro.NoSuchProgram)", answer("OK"));
	}

	@Test
	public void memoryThatIsNoNumberShowsErrorAndCreatesNoJob() throws Exception {
		submit("abc", "tallaro.example.Ring", "", "abc");
		// "abc" is not a number, so the request fails and no job must appear in any table.
		assertEquals("error performing the requested operation (see stdout for details)", answer("OK"));
		menu("Update List");
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(rows(waiting).contains("abc") || rows(active).contains("abc") || rows(finished).contains("abc"));
	}

	@Test
	public void quitEndsTheProgram() throws Exception {
		// Quit ends the JVM it runs in, so it runs in a child JVM. The output is checked in the
		// same way as in this project's other Peers.run tests.
		String out = Peers.run(60, "tallaro.user.UserFrontendTest$Quits", consumerConf);
		assertTrue(out, out.startsWith("0\n"));
	}

	// helpers

	/** fills the Create New Job dialog with 2 processors and presses OK; returns when the action is done */
	private static void submit(String name, String program, String args, String memory) throws Exception {
		// menu returns at once, so the dialog is found by polling.
		menu("Create New Job");
		final Window dialog = await(w -> w.isVisible() && w instanceof NewJobDialog);
		SwingUtilities.invokeAndWait(() -> {
			List<JTextField> fields = new ArrayList<JTextField>();
			for (JTextField f : components(dialog, JTextField.class))
				if (f.getClass() == JTextField.class) fields.add(f);
			fields.get(0).setText(name);
			fields.get(1).setText(program);
			fields.get(2).setText(args);
			fields.get(3).setText(memory);
			// Sets the dialog's only spinner to 2 processors.
			components(dialog, JSpinner.class).get(0).setValue(2);
			button(dialog, "OK").doClick();
		});
		// Barrier: events that the OK action queued have run before submit returns.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** presses a menu item of the window without waiting for its action */
	private static void menu(String text) {
		// Posted without waiting, because the action may open a modal dialog that the test thread
		// must still be free to answer through answer.
		SwingUtilities.invokeLater(() -> item(frontend, text).doClick());
	}

	private static JMenuItem item(UserFrontend f, String text) {
		// Searches every menu's items and returns the first whose text matches. If none matches,
		// it throws an AssertionError.
		for (int m = 0; m < f.getJMenuBar().getMenuCount(); m++)
			for (int i = 0; i < f.getJMenuBar().getMenu(m).getItemCount(); i++)
				if (text.equals(f.getJMenuBar().getMenu(m).getItem(i).getText())) return f.getJMenuBar().getMenu(m).getItem(i);
		throw new AssertionError("no menu item " + text);
	}

	/** waits for the message dialog, presses the given button and returns the message */
	private static String answer(String buttonText) throws Exception {
		// The first visible window that contains a JOptionPane.
		final Window dialog = await(w -> w.isVisible() && !components(w, JOptionPane.class).isEmpty());
		// The message is read before the click closes the dialog. The cast expects a plain string
		// message.
		String message = (String) components(dialog, JOptionPane.class).get(0).getMessage();
		SwingUtilities.invokeAndWait(() -> button(dialog, buttonText).doClick());
		SwingUtilities.invokeAndWait(() -> {});
		return message;
	}

	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : components(c, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		throw new AssertionError("no button " + text);
	}

	private static Window await(Predicate<Window> p) throws InterruptedException {
		// 300 rounds of 100 ms, so it gives up after about 30 seconds.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (p.test(w)) return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no such window");
	}

	/** the window of the job, which the window builds with the first line of the job */
	private static JobDialog jobWindow(String job) throws InterruptedException {
		// Matched by the end of the title and by being displayable. A hidden job window is still
		// found, but a disposed one is not.
		return (JobDialog) await(w -> w instanceof JobDialog && w.isDisplayable()
			&& ((JDialog) w).getTitle().endsWith("Job: " + job));
	}

	/** waits until the texts of the job's window hold every line (or the job failed); returns the texts */
	private static String awaitLog(String job, String... lines) throws Exception {
		JobDialog window = jobWindow(job);
		String text = "";
		// 600 rounds of 100 ms, about a minute in all.
		for (int i = 0; i < 600; i++) {
			final StringBuilder b = new StringBuilder();
			SwingUtilities.invokeAndWait(() -> {
				// The text areas are joined in component order, and they are read on the event
				// thread.
				for (JTextArea a : components(window, JTextArea.class)) b.append(a.getText());
			});
			text = b.toString();
			boolean all = true;
			// Each line must be followed by a newline, so a wanted line only matches where a line
			// of the window ends.
			for (String line : lines) all &= text.contains(line + "\n");
			if (all) return text;
			// An aborted or crashed process ends the wait early, and the error then shows the text
			// collected so far.
			if (text.contains(": aborted\n") || text.contains(": crashed\n")) break;
			Thread.sleep(100);
		}
		throw new AssertionError("missing lines in:\n" + text);
	}

	/** selects the row of the job in the table and clears the other tables; null selects nothing */
	private static void select(JTable table, String job) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (JTable t : new JTable[] { waiting, active, finished }) t.clearSelection();
			// If the job is not in the table, row is -1, and setRowSelectionInterval rejects that
			// with an IllegalArgumentException.
			int row = rows(table).indexOf(job);
			if (job != null) table.setRowSelectionInterval(row, row);
		});
	}

	private static List<String> rows(JTable table) {
		List<String> rows = new ArrayList<String>();
		// The job name is column 1 of each table's model.
		for (int r = 0; r < table.getModel().getRowCount(); r++) rows.add((String) table.getModel().getValueAt(r, 1));
		return rows;
	}

	private static <T> List<T> components(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first search that includes c itself and lists each parent before its children.
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) found.addAll(components(child, type));
		return found;
	}
}
