/*
 * Swing main window for a job client: it builds a Consumer from a config file, registers an event
 * listener on it, and shows waiting, active and finished jobs in three tables backed by
 * JobTableModel. The three job arrays are snapshots that updateJobList replaces from the consumer.
 * Table row indexes point straight into those arrays, so a selected row is only meaningful against
 * the snapshot last loaded. Menu commands all reach actionPerformed, which picks the action by its
 * command string. Per-job dialogs are made lazily and cached in jobDialogs by getJobDialog, which
 * also serves the methods that append output lines.
 */
package tallaro.user;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;

import padrmi.exception.PpAuthorizationException;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.Job;
import tallaro.NotConnectedException;
import tallaro.NotEnoughWorkersException;

/**
 * The frame is the ActionListener for every menu item; createMenu gives each item a distinct
 * command string that actionPerformed compares against.
 */
public class UserFrontend extends JFrame implements ActionListener {

    /**
     * Closing the window goes through quit because the default close operation is set to do
     * nothing, so the listener is unregistered before the JVM exits.
     */
    private class InnerWindowAdapter extends WindowAdapter {
	public void windowClosing(WindowEvent e) {
	    quit();
	}
    }

    /**
     * A double click on a row opens that job's dialog; the waiting table gets this listener too
     * but matches neither branch, so clicks there do nothing.
     */
    private class InnerMouseListener extends MouseAdapter {
	public void mouseClicked(MouseEvent e) {
	    if (e.getSource().equals(activeTable)) {
		if (e.getClickCount() == 2) {
		    // rowAtPoint returns -1 when the click lands below the last row, so the check stops an
		    // out-of-range array index; the row is used as an index into activeJobs, which holds
		    // because no sorter reorders the table.
		    int clickedRow = activeTable.rowAtPoint(e.getPoint());
		    if (clickedRow != -1) {
			getJobDialog(activeJobs[clickedRow]).setVisible(true);
		    }
		}
	    } else if (e.getSource().equals(finishedTable)) {
		if (e.getClickCount() == 2) {
		    // Same lookup as the active table, but the row indexes finishedJobs.
		    int clickedRow = finishedTable.rowAtPoint(e.getPoint());
		    if (clickedRow != -1) {
			getJobDialog(finishedJobs[clickedRow]).setVisible(true);
		    }
		}
	    }
	}
    }

    /**
     * Maps its own LEFT/CENTER/RIGHT constants onto SwingConstants; any other value leaves the
     * renderer's default alignment in place.
     */
    private class InnerTableCellAlignmentRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	public InnerTableCellAlignmentRenderer(int alignment) {
	    switch (alignment) {
	    case LEFT:
		setHorizontalAlignment(SwingConstants.LEFT);
		break;
	    case CENTER:
		setHorizontalAlignment(SwingConstants.CENTER);
		break;
	    case RIGHT:
		setHorizontalAlignment(SwingConstants.RIGHT);
		break;
	    default:
		break;
	    }
	}
    }

    // the job array containing currently active jobs
    private Job activeJobs[] = new Job[0];
    // the job array containing currently finished jobs
    private Job finishedJobs[] = new Job[0];
    // the job array containing currently waiting jobs
    private Job waitingJobs[] = new Job[0];
    // the table model for the active jobs table
    private JobTableModel activeTableModel;
    // the table model for the finished jobs table
    private JobTableModel finishedTableModel;
    // the table model for the waiting jobs table
    private JobTableModel waitingTableModel;
    // the table component showing the active jobs
    private JTable activeTable;
    // the table component showing the finished jobs
    private JTable finishedTable;
    // the table component showing the waiting jobs
    private JTable waitingTable;

    /**
     * Kept in a field so quit can remove the same instance it registered.
     */
    private ConsumerEventListenerImpl eventListener;
    // the dialog to use for creating new jobs
    private NewJobDialog newJobDialog = null;
    // the map of job windows, mapping jobs to dialogs
    private Map<Job, JobDialog> jobDialogs = new HashMap<Job, JobDialog>();

    /**
     * Source of all job data; the arrays above are only copies taken from it by updateJobList.
     */
    private Consumer consumer;

    /**
     * Any failure building the Consumer propagates out of the constructor, so no frame is made;
     * the tables start on the empty arrays and stay empty until updateJobList is called, as main
     * does.
     */
    public UserFrontend(String configFile) throws Exception {

	// get the consumer object we work with
	consumer = new Consumer(configFile);

	// register the consumer event listener
	eventListener = new ConsumerEventListenerImpl(this);
	consumer.addConsumerEventListener(eventListener);

	setTitle("PUB-Web User Frontend");

	// set the window adapter for this frame
	addWindowListener(new InnerWindowAdapter());
	// Without DO_NOTHING_ON_CLOSE Swing would hide the frame itself; this leaves quit as the only
	// way the window closes.
	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

	// set the menu for this frame
	setJMenuBar(createMenu());

	// create the job table models
	activeTableModel = new JobTableModel(activeJobs);
	// Each model is handed its array only once here; later snapshots reach it through
	// JobTableModel.updateJobList, not through these fields.
	finishedTableModel = new JobTableModel(finishedJobs);
	waitingTableModel = new JobTableModel(waitingJobs);

	// create the job tables
	activeTable = new JTable(activeTableModel);
	finishedTable = new JTable(finishedTableModel);
	waitingTable = new JTable(waitingTableModel);

	// One listener instance per table; the listener tells the tables apart by comparing the event
	// source.
	activeTable.addMouseListener(new InnerMouseListener());
	finishedTable.addMouseListener(new InnerMouseListener());
	waitingTable.addMouseListener(new InnerMouseListener());

	// SINGLE_INTERVAL_SELECTION lets the user pick a contiguous block of rows, which open and
	// dispose act on in full, while kill rejects more than one row.
	activeTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
	finishedTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
	waitingTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

	// center the contents of the second column
	activeTable.getColumnModel().getColumn(1)
	    .setCellRenderer(new InnerTableCellAlignmentRenderer(InnerTableCellAlignmentRenderer.CENTER));
	// Columns 0 to 2 are configured below, so the model must report at least three columns or
	// getColumn throws.
	finishedTable.getColumnModel().getColumn(1)
	    .setCellRenderer(new InnerTableCellAlignmentRenderer(InnerTableCellAlignmentRenderer.CENTER));
	waitingTable.getColumnModel().getColumn(1)
	    .setCellRenderer(new InnerTableCellAlignmentRenderer(InnerTableCellAlignmentRenderer.CENTER));

	// set the preferred width of the first column
	activeTable.getColumnModel().getColumn(0).setPreferredWidth(150);
	finishedTable.getColumnModel().getColumn(0).setPreferredWidth(150);
	waitingTable.getColumnModel().getColumn(0).setPreferredWidth(150);

	// set the preferred width of the second column
	activeTable.getColumnModel().getColumn(1).setPreferredWidth(420);
	finishedTable.getColumnModel().getColumn(1).setPreferredWidth(420);
	waitingTable.getColumnModel().getColumn(1).setPreferredWidth(420);

	// set the preferred width of the third column
	activeTable.getColumnModel().getColumn(2).setPreferredWidth(80);
	finishedTable.getColumnModel().getColumn(2).setPreferredWidth(80);
	waitingTable.getColumnModel().getColumn(2).setPreferredWidth(80);

	// set the layout manager for this frame
	getContentPane().setLayout(new GridLayout(3, 1));

	// GridLayout(3, 1) gives three equal-height rows filled in add order: waiting on top, active
	// in the middle, finished at the bottom.
	JScrollPane scrollPaneWaiting = new JScrollPane(waitingTable);
	scrollPaneWaiting.setBorder(BorderFactory.createTitledBorder("Waiting Jobs"));
	getContentPane().add(scrollPaneWaiting);
	JScrollPane scrollPaneActive = new JScrollPane(activeTable);
	scrollPaneActive.setBorder(BorderFactory.createTitledBorder("Active Jobs"));
	getContentPane().add(scrollPaneActive);
	JScrollPane scrollPaneFinished = new JScrollPane(finishedTable);
	scrollPaneFinished.setBorder(BorderFactory.createTitledBorder("Finished Jobs"));
	getContentPane().add(scrollPaneFinished);

	// set the size of the frame
	setSize(new Dimension(650, 500));

	// get the default device we will show the frame on
	GraphicsDevice dev = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
	// get the bounds of the default screen device
	Rectangle bounds = dev.getDefaultConfiguration().getBounds();
	// center the frame on the screen
	setLocation(
		bounds.width / 2 - getSize().width / 2 + bounds.x,
		bounds.height / 2 - getSize().height / 2 + bounds.y);
    }

    /**
     * Each command runs inside one try block, so any failure ends the action with an error dialog;
     * the catch clauses are matched top-down, so the specific exceptions come before PpException
     * and the final Exception.
     */
    public void actionPerformed(ActionEvent e) {
	try {
	    if (e.getActionCommand().equals("session-quit")) {
		quit();
	    } else if (e.getActionCommand().equals("jobs-update")) {
		// The consumer refreshes its own state first; the local updateJobList then copies that
		// fresh state into the tables.
		consumer.updateJobList();
		updateJobList();
	    } else if (e.getActionCommand().equals("jobs-create")) {
		// if the new job dialog has not been created yet, do so
		if (newJobDialog == null) {
		    // The dialog is built on first use and reused, so it keeps whatever the user entered
		    // last time; isApproved is read right after setVisible returns, which relies on
		    // setVisible blocking until the dialog closes.
		    newJobDialog = new NewJobDialog(this, "PUB-Web User Frontend");
		}
		// show the dialog to the user and then wait for the OK/cancel request
		newJobDialog.setVisible(true);
		// if the user pressed the OK button we create and post the new job
		if (newJobDialog.isApproved()) {
		    // The tables are refreshed by the consumer's jobListChanged event for the new job.
		    consumer.newJob(
			    newJobDialog.getDescription(),
			    newJobDialog.getNumberOfProcessors(),
			    newJobDialog.getProgram(),
			    newJobDialog.getArguments(),
			    newJobDialog.getRequirements());
		}
	    } else if (e.getActionCommand().equals("jobs-open")) {
		// Locks the same monitor as the synchronized updateJobList, so the arrays cannot be
		// swapped while selected rows are being turned into jobs.
		synchronized (this) {
		    // An active selection wins; the finished table is only consulted when no active row is
		    // selected.
		    int selectedRows[] = activeTable.getSelectedRows();
		    if (selectedRows.length == 0) {
			selectedRows = finishedTable.getSelectedRows();
			if (selectedRows.length == 0) {
			    JOptionPane.showMessageDialog(this,
				    "no active or finished job(s) selected",
				    "PUB-Web User Frontend",
				    JOptionPane.ERROR_MESSAGE);
			} else {
			    for (int i = 0; i < selectedRows.length; i++) {
				getJobDialog(finishedJobs[selectedRows[i]]).setVisible(true);
			    }
			}
		    } else {
			for (int i = 0; i < selectedRows.length; i++) {
			    getJobDialog(activeJobs[selectedRows[i]]).setVisible(true);
			}
		    }
		}
	    } else if (e.getActionCommand().equals("jobs-kill")) {
		synchronized (this) {
		    // Kill acts on exactly one job, preferring the active table. For example, selecting
		    // active rows 2 and 3 gives selectedRow 2 and a selected row count of 2, so the error
		    // message is shown and nothing is killed.
		    int selectedRow = activeTable.getSelectedRow();
		    if (selectedRow == -1) {
			// Only reached when no active row is selected; the waiting table then gets the same
			// checks for one row and a confirmation.
			selectedRow = waitingTable.getSelectedRow();
			if (selectedRow == -1) {
			    JOptionPane.showMessageDialog(this,
				    "no waiting or active job selected",
				    "PUB-Web User Frontend",
				    JOptionPane.ERROR_MESSAGE);
			} else if (waitingTable.getSelectedRowCount() > 1) {
			    JOptionPane.showMessageDialog(this,
				    "you can only kill one job at a time - please select only one row",
				    "PUB-Web User Frontend",
				    JOptionPane.ERROR_MESSAGE);
			} else if (JOptionPane.showConfirmDialog(this,
				"do you really want to kill the selected job?",
				"PUB-Web User Frontend",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			    // The waiting row indexes waitingJobs, mirroring the active case below.
			    consumer.killJob(waitingJobs[selectedRow]);
			}
		    } else if (activeTable.getSelectedRowCount() > 1) {
			JOptionPane.showMessageDialog(this,
				"you can only kill one job at a time - please select only one row",
				"PUB-Web User Frontend",
				JOptionPane.ERROR_MESSAGE);
		    } else if (JOptionPane.showConfirmDialog(this,
			    "do you really want to kill the selected job?",
			    "PUB-Web User Frontend",
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			consumer.killJob(activeJobs[selectedRow]);
		    }

		}
		// Runs after every kill attempt, including a declined confirmation or an error message, so
		// the tables always show the consumer's current lists afterwards.
		updateJobList();
	    } else if (e.getActionCommand().equals("jobs-dispose")) {
		synchronized (this) {
		    // Every selected finished job is disposed after a single confirmation; indexes refer
		    // to the finishedJobs snapshot held under the lock.
		    int selectedRows[] = finishedTable.getSelectedRows();
		    if (selectedRows.length == 0) {
			JOptionPane.showMessageDialog(this,
				"no finished job(s) selected",
				"PUB-Web User Frontend",
				JOptionPane.ERROR_MESSAGE);
		    } else if (JOptionPane.showConfirmDialog(this,
			    "do you really want to dispose the selected job(s)?",
			    "PUB-Web User Frontend",
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			for (int i = 0; i < selectedRows.length; i++) {
			    Job selectedJob = finishedJobs[selectedRows[i]];
			    consumer.disposeJob(selectedJob);
			    // The map has its own lock because getJobDialog also locks it from the output-line
			    // handlers. Removing and disposing the cached dialog means a later call for the
			    // same job builds a fresh one.
			    synchronized (jobDialogs) {
				JobDialog dialog = jobDialogs.remove(selectedJob);
				if (dialog != null) {
				    dialog.dispose();
				}
			    }
			}
		    }
		}
		// Refreshes the tables so disposed jobs drop out of the finished list.
		updateJobList();
	    }
	} catch (PpAuthorizationException ae) {
	    JOptionPane.showMessageDialog(
		    this,
		    "error performing the requested operation: authentication error (" +
			    ae.getMessage() + ")",
		    "PUB-Web User Frontend",
		    JOptionPane.ERROR_MESSAGE);
	} catch (ClassNotFoundException cne) {
	    JOptionPane.showMessageDialog(
		    this,
		    "error performing the requested operation: class not found (" +
			    cne.getMessage() + ")",
		    "PUB-Web User Frontend",
		    JOptionPane.ERROR_MESSAGE);
	} catch (IntegrityException ie) {
	    JOptionPane.showMessageDialog(
		    this,
		    "error performing the requested operation: integrity check failed (" +
			    ie.getMessage() + ")",
		    "PUB-Web User Frontend",
		    JOptionPane.ERROR_MESSAGE);
	} catch (NotConnectedException nce) {
	    JOptionPane.showMessageDialog(
		    this,
		    "error performing the requested operation: not connected to supernode",
		    "PUB-Web User Frontend",
		    JOptionPane.ERROR_MESSAGE);
	} catch (NotEnoughWorkersException nwe) {
	    JOptionPane.showMessageDialog(
		    this,
		    "error performing the requested operation: not enough peers available",
		    "PUB-Web User Frontend",
		    JOptionPane.ERROR_MESSAGE);
	} catch (PpException pe) {
	    JOptionPane.showMessageDialog(
		    this,
		    "error performing the requested operation: network error (" +
			    pe.getMessage() + ")",
		    "PUB-Web User Frontend",
		    JOptionPane.ERROR_MESSAGE);
	} catch (Exception err) {
	    // Catch-all for anything not matched above; the dialog stays short and the stack trace
	    // goes to stdout.
	    JOptionPane.showMessageDialog(
		    this,
		    "error performing the requested operation (see stdout for details)",
		    "PUB-Web User Frontend",
		    JOptionPane.ERROR_MESSAGE);
	    System.out.println("error performing the requested operation:");
	    err.printStackTrace();
	}
    }

    /**
     * Fetches active, finished and waiting lists in that order and hands each to its model at
     * once; if a later consumer call throws PpException, the tables already refreshed keep their
     * new contents.
     */
    public synchronized void updateJobList() throws PpException {
	activeJobs = consumer.getActiveJobs();
	activeTableModel.updateJobList(activeJobs);
	finishedJobs = consumer.getFinishedJobs();
	finishedTableModel.updateJobList(finishedJobs);
	waitingJobs = consumer.getWaitingJobs();
	waitingTableModel.updateJobList(waitingJobs);
    }

    // quit was requested by the user
    private void quit() {
	// unregister event listener
	consumer.removeConsumerEventListener(eventListener);
	// Nothing runs after System.exit, so the listener has to be removed before this call.
	System.exit(0);
    }

    // get the dialog for the specified job - if the dialog has been
    // created before, return it, otherwise create a new dialog, store
    // it and return it
    private JobDialog getJobDialog(Job job) {
	// Locking the map makes check-and-insert atomic, so two callers for the same job get one
	// shared dialog; lookup relies on Job's equals and hashCode.
	synchronized (jobDialogs) {
	    if (jobDialogs.containsKey(job)) {
		return jobDialogs.get(job);
	    } else {
		// The new dialog is stored but not shown; callers decide whether to make it visible.
		JobDialog newDialog = new JobDialog(
			this,
			"PUB-Web User Frontend -- Job: " + job.getDescription());
		jobDialogs.put(job, newDialog);
		return newDialog;
	    }
	}
    }

    // create the menu for the frame
    private JMenuBar createMenu() {
	// Quit, Update, Create and Open get keyboard accelerators (Alt+F4, Ctrl+R, Ctrl+N, Ctrl+O);
	// Kill and Dispose only have mnemonics.
	JMenuBar menuBar = new JMenuBar();

	// Hides the border line the look and feel would otherwise draw under the menu bar.
	menuBar.setBorderPainted(false);

	JMenu sessionMenu = new JMenu("Session");
	sessionMenu.setMnemonic('s');
	JMenuItem quitItem = new JMenuItem("Quit", 'q');
	quitItem.addActionListener(this);
	quitItem.setActionCommand("session-quit");
	quitItem.setAccelerator(KeyStroke.getKeyStroke(
		KeyEvent.VK_F4,
		ActionEvent.ALT_MASK));
	sessionMenu.add(quitItem);
	menuBar.add(sessionMenu);

	JMenu jobsMenu = new JMenu("Jobs");
	jobsMenu.setMnemonic('j');
	JMenuItem updateItem = new JMenuItem("Update List", 'u');
	updateItem.addActionListener(this);
	updateItem.setActionCommand("jobs-update");
	updateItem.setAccelerator(KeyStroke.getKeyStroke(
		KeyEvent.VK_R,
		ActionEvent.CTRL_MASK));
	jobsMenu.add(updateItem);
	JMenuItem createItem = new JMenuItem("Create New Job", 'n');
	createItem.addActionListener(this);
	createItem.setActionCommand("jobs-create");
	createItem.setAccelerator(KeyStroke.getKeyStroke(
		KeyEvent.VK_N,
		ActionEvent.CTRL_MASK));
	jobsMenu.add(createItem);
	JMenuItem openItem = new JMenuItem("Open Job Window", 'o');
	openItem.addActionListener(this);
	openItem.setActionCommand("jobs-open");
	openItem.setAccelerator(KeyStroke.getKeyStroke(
		KeyEvent.VK_O,
		ActionEvent.CTRL_MASK));
	jobsMenu.add(openItem);
	JMenuItem killItem = new JMenuItem("Kill Job", 'k');
	killItem.addActionListener(this);
	killItem.setActionCommand("jobs-kill");
	jobsMenu.add(killItem);
	JMenuItem disposeItem = new JMenuItem("Dispose Job", 'd');
	disposeItem.addActionListener(this);
	disposeItem.setActionCommand("jobs-dispose");
	jobsMenu.add(disposeItem);
	menuBar.add(jobsMenu);

	return menuBar;
    }

    /**
     * Goes through getJobDialog, so a line for a job whose window was never opened creates the
     * hidden dialog and is kept there until the user opens it.
     */
    public void handleEventLogLine(Job job, String logLine) {
	JobDialog dialog = getJobDialog(job);
	dialog.appendEventLog(logLine);
    }

    /**
     * Same lookup-or-create path as the event log, appending to the job's standard output area.
     */
    public void handleStdOutLine(Job job, String logLine) {
	JobDialog dialog = getJobDialog(job);
	dialog.appendStdOut(logLine);
    }

    /**
     * Same lookup-or-create path, appending to the job's standard error area.
     */
    public void handleStdErrLine(Job job, String logLine) {
	JobDialog dialog = getJobDialog(job);
	dialog.appendStdErr(logLine);
    }

    /**
     * Exactly one argument, the config file path, is required; otherwise usage is printed and the
     * process exits with status 1.
     */
    public static void main(String args[]) throws Exception {
	if (args.length != 1) {
	    System.out.println("usage: java tallaro.user.UserFrontend <config file>");
	    System.exit(1);
	}
	UserFrontend frontend = new UserFrontend(args[0]);
	// Loads the job lists before the frame is shown, since the tables start empty.
	frontend.updateJobList();
	frontend.setVisible(true);
    }
}
