package tallaro.supernode.sched.dhs.demo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import padrmi.Server;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.NotEnoughWorkersException;
import tallaro.service.LbGui2Supernode;
import tallaro.supernode.StaticSupernodeConnector;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.supernode.sched.SchedulerListener;
import tallaro.supernode.sched.StaticParameterContainer;
import tallaro.supernode.sched.dhht.LowerEnvelope;
import tallaro.supernode.sched.dhs.DoubleHashingScheduler;

/**
 * This graphical user interface provides a tool to create user defined scheduling scenarios.
 * The scenarios are represented by a graph. Used to test the DHS hashing mechanism.
 */
public class DemoGui extends JFrame implements ActionListener, ItemListener, ListSelectionListener, SchedulerListener {
	/** address of the supernode server application */
	private String supernodeUPBAddr;
	/** the supernode we talk to */
	private LbGui2Supernode supernode = null;
	/** text area to append some status information to */
	private JTextArea statusLines;
	/** input field for entering manually an supernode ip/hostname */
	private JTextField ipInput;
	/** selection box for choosing worker when changing it's load */
	private JComboBox graphSelection;
	/** input field for entering the load of the selected peer */
	private JTextField weightInput;
	/** button that issues the load update from weightInput */
	private JButton updateButton;
	/** the submit migrate button */
	private JButton migrateButton;
	/** list of known jobs */
	private JList jobsList;
	/** checkbox asychrone migration */
	private JCheckBox asyncMigrationCheck;
	private static final String ACTIONCOMMAND_RECVSNAPSHOT	= "command-recvsnapshot";
	private static final String ACTIONCOMMAND_UPDATESIMULATION= "command-updatesim";
	private static final String ACTIONCOMMAND_ADDWORKER		= "command-addworker";
	private static final String ACTIONCOMMAND_ADDJOB		= "command-addjob";
	private static final String ACTIONCOMMAND_MIGRATE		= "command-migrate";
	private static final String APPLICATION_TITLE			= "PUB-Web DHS Demonstrator";
	/**
	 * %1 to %3 are substituted with String.replace in sendMigrationNotify.
	 */
	private static final String MIGRATION_TEXT				= "process %1 migrated from %2 to %3";
	private GraphPanel testbedPanel;
	private LowerEnvelope le = null;
	public static boolean debug = false;
	// last job id handed out
	private static int currentJobId = 0;

	/**
	 * appends a given text to the status line
	 * @param text
	 */
	private void addStatus(String text) {
		statusLines.append(text);
		// Moving the caret to the end keeps the newest line scrolled into view.
		statusLines.setCaretPosition( statusLines.getText().length() );
	}
	
	/**
	 * appends a given text followed by a line break to the status line
	 * @param text
	 */
	private void addStatusLine(String text) {
		addStatus(text + "\n");
	}
	
	/**
	 * builds the graphical interface
	 */
	private void initGui() {
		this.setTitle(APPLICATION_TITLE);
		this.addWindowListener(new InnerWindowAdapter());
		// Closing is handled by InnerWindowAdapter, which exits the VM and so runs the shutdown
		// hook.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setSize(new Dimension(1000, 700));

		this.getContentPane().setLayout(new BorderLayout());
		
		// set up control panel
		Panel topPanel = new Panel(new FlowLayout());
		topPanel.setPreferredSize(new Dimension(990, 70));
		
		// supernode retreive section
		JButton recvSnapshotButton = new JButton("Retreive snapshot");
		recvSnapshotButton.setPreferredSize(new Dimension(140, 25));
		recvSnapshotButton.setActionCommand(ACTIONCOMMAND_RECVSNAPSHOT);
		recvSnapshotButton.addActionListener(this);
		
		JLabel ipLabel = new JLabel("Address:");
		ipInput = new JTextField(supernodeUPBAddr);
		ipInput.setPreferredSize(new Dimension(160, 25));
		
		JButton addWorkerButton = new JButton("Add worker...");
		addWorkerButton.setPreferredSize(new Dimension(110, 25));
		addWorkerButton.setActionCommand(ACTIONCOMMAND_ADDWORKER);
		addWorkerButton.addActionListener(this);
		
		JButton addJobButton = new JButton("Add Job...");
		addJobButton.setPreferredSize(new Dimension(100, 25));
		addJobButton.setActionCommand(ACTIONCOMMAND_ADDJOB);
		addJobButton.addActionListener(this);
		
		topPanel.add(ipLabel);
		topPanel.add(ipInput);
		JLabel spacer = new JLabel();
		spacer.setPreferredSize(new Dimension(20, 10));
		topPanel.add(spacer);
		topPanel.add(recvSnapshotButton);
		spacer = new JLabel(); spacer.setPreferredSize(new Dimension(60, 10));
		topPanel.add(spacer);
		topPanel.add(addWorkerButton);
		topPanel.add(addJobButton);
		spacer = new JLabel();
		spacer.setPreferredSize(new Dimension(10, 10));
		topPanel.add(spacer);
		asyncMigrationCheck = new JCheckBox();
		asyncMigrationCheck.setPreferredSize(new Dimension(250, 25));
		asyncMigrationCheck.setText("Asynchrone Migrationsverzögerung");
		topPanel.add(asyncMigrationCheck);
		
		// worker simulation section
		graphSelection = new JComboBox();
		graphSelection.setPreferredSize(new Dimension(180, 25));
		// Simulation controls stay disabled until at least one worker is known.
		graphSelection.setEnabled(false);
		graphSelection.addItemListener(this);
		
		JLabel jLabel = new JLabel("Weight:");
		weightInput = new JTextField("0.0");
		weightInput.setPreferredSize(new Dimension(140, 25));
		weightInput.setEnabled(false);
		
		updateButton = new JButton("Update simulation");
		updateButton.setPreferredSize(new Dimension(140, 25));
		updateButton.setActionCommand(ACTIONCOMMAND_UPDATESIMULATION);
		updateButton.addActionListener(this);
		updateButton.setEnabled(false);
		
		migrateButton = new JButton("Migrate");
		migrateButton.setPreferredSize(new Dimension(140, 25));
		migrateButton.setActionCommand(ACTIONCOMMAND_MIGRATE);
		migrateButton.addActionListener(this);
		// Enabled only when asynchronous migrations are queued.
		migrateButton.setEnabled(false);
		
		topPanel.add(graphSelection);
		spacer = new JLabel();
		spacer.setPreferredSize(new Dimension(10, 10));
		topPanel.add(spacer);
		topPanel.add(jLabel);
		topPanel.add(weightInput);
		spacer = new JLabel();
		spacer.setPreferredSize(new Dimension(10, 10));
		topPanel.add(spacer);
		topPanel.add(updateButton);

		// the same spacer is moved behind the update button
		spacer.setPreferredSize(new Dimension(50, 10));
		// Adding the spacer again moves it out of its earlier slot after the weight field, because
		// an AWT component has only one place in a container, so the only gap is this 50 px one
		// between the update and migrate buttons.
		topPanel.add(spacer);
		
		topPanel.add(migrateButton);
		spacer = new JLabel();
		spacer.setPreferredSize(new Dimension(380, 10));
		topPanel.add(spacer);
		
		// prepare jobs list
		String[] jobEntries = {};
		
		// create graph panel
		testbedPanel = new GraphPanel(graphSelection, weightInput);
		
		// container panel for testbedPanel and jobsList
		JPanel containerPanel = new JPanel(new BorderLayout());
		containerPanel.add(topPanel, BorderLayout.NORTH);
		containerPanel.add(testbedPanel, BorderLayout.CENTER);
		
		jobsList = new JList(jobEntries);
		JScrollPane scrollJobsList = new JScrollPane(jobsList);
		scrollJobsList.setPreferredSize(new Dimension(180, 10));
		containerPanel.add(scrollJobsList, BorderLayout.EAST);
		jobsList.addListSelectionListener(this);
		this.getContentPane().add(containerPanel, BorderLayout.CENTER);
		
		// set up status information
		statusLines = new JTextArea();
		statusLines.setEditable(true);
		JScrollPane statusPane = new JScrollPane(statusLines);
		statusPane.setMaximumSize(new Dimension(1000,100));
		statusPane.setPreferredSize(new Dimension(1000, 100));
		statusPane.setSize(new Dimension(1000, 100));
		this.getContentPane().add(statusPane, BorderLayout.SOUTH);
		
		// set up gui
		Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().
							getScreenDevices()[0].getDefaultConfiguration().getBounds();
		this.setLocation(rect.width/2 - getSize().width/2 + rect.x, 
							rect.height/2 - getSize().height/2 + rect.y);
		this.setVisible(true);
	}
	
	/**
	 * inner class for the window adapter
	 */
	private class InnerWindowAdapter extends WindowAdapter {
		public void windowClosing( WindowEvent e ) {
			System.exit(0);
		}
	}
	
	/**
	 * constructor - sets up gui and initializes padrmi
	 * @param configFile
	 * @throws Exception
	 */
	public DemoGui(String configFile) throws Exception {
		// assign default value first
		System.setProperty("java.protocol.handler.pkgs", "padrmi");
		
		// load properties
		System.out.print("Loading PUB-Web properties ...");
		Properties props = new Properties();
		if (configFile != null) {
			try (FileInputStream in = new FileInputStream(configFile)) { props.load(in); }
		} else {
			// Relative path, resolved against the working directory; a missing file throws out of
			// the constructor and main prints it and exits without a window.
			try (FileInputStream in = new FileInputStream("etc/dhs-tallaro-demo.conf")) { props.load(in); }
		}
		// Every entry is copied into the system properties, so the config file can override the
		// protocol handler default set above.
		Iterator iter = props.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			System.setProperty((String) entry.getKey(), (String) entry.getValue());
		}
		
		// evaluate system-wide properties
		debug = "true".equalsIgnoreCase(System.getProperty("tallaro.debug"));

		// evaluate properties
		supernodeUPBAddr = System.getProperty("tallaro.supernode.host");
		System.out.println(" done");
		
		// initialize pad- and pub-rmi
		try {
			// The default server must run before snapshot() asks for it; the hook stops it on any
			// exit, including System.exit from window closing.
			Server.startDefaultServer();
			
			Runtime.getRuntime().addShutdownHook(
				new Thread() {
					public void run() {
						shutdown();				
					}
				}
			);
		}
		catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	
		initGui();
	
		// init scheduler
		testbedPanel.scheduler = new DoubleHashingScheduler(this);
	}
	
	/**
	 * Initiates a recvScheduleSnapshot request for a certain peer and updates the gui.
	 * The address is read from a text input field.
	 */
	private void snapshot() {
		// get scheduler snapshot from supernode
		try {
			
			
			// Only a non-empty entry overrides tallaro.supernode.host, and it is set before the
			// connector is created and connected.
			String iptext = ipInput.getText();
			if (!iptext.equals(""))
				System.setProperty("tallaro.supernode.host", iptext);
			
			// create supernode connector
			StaticSupernodeConnector sc = new StaticSupernodeConnector();
			sc.connect();
			
			// get the supernode object
			supernode = (LbGui2Supernode)Server.getDefaultServer().getProxyFactory().createProxy(
					new URL(sc.getSupernodeUrl() + "/" + LbGui2Supernode.class.getSimpleName()),
					LbGui2Supernode.class);
			
			// The fetched snapshot replaces the local scheduler completely; its listener is set to
			// this window and its thread started before it is installed.
			DoubleHashingScheduler dhs = (DoubleHashingScheduler)supernode.getScheduleSnapshot();
			dhs.setListener(this);
			dhs.initThread();
			testbedPanel.scheduler = dhs;
			testbedPanel.updateCombo(graphSelection);
			testbedPanel.updateJobList(jobsList);
			
			// enable graph simulation
			if (graphSelection.getItemCount() > 0) {
				graphSelection.setEnabled(true);
				weightInput.setEnabled(true);
				updateButton.setEnabled(true);
			}		
			// update gui
			testbedPanel.updateUI();

		}
		catch (PpException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(
					this, "error getting snapshot: " + e.getLocalizedMessage(), APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(
					this, "error getting snapshot: malformed url", APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
		}
		catch (IntegrityException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(
					this, "error getting snapshot: " + e.getLocalizedMessage(), APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * button action handler 
	 */
	public void actionPerformed(ActionEvent event) {
		// Each command string matches exactly one of these checks, so the separate ifs run at most
		// one branch.
		if (event.getActionCommand().equals(ACTIONCOMMAND_RECVSNAPSHOT)) {
			snapshot();
		}
		
		// handle update simulation button
		if (event.getActionCommand().equals(ACTIONCOMMAND_UPDATESIMULATION)) {
			try {
				// Parsing an empty or non-decimal field throws NumberFormatException, which the
				// outer catch turns into a dialog.
				Double load  = new Double(weightInput.getText());

				try {
					// The selection is cast to PeerComboItem; the button is enabled only once the
					// combo has entries. The weight is CPU factor times availability, as shown.
					PeerComboItem item = (PeerComboItem)graphSelection.getSelectedItem();
					testbedPanel.getDHSScheduler().workerLoadChanged(item.getGuid(),
							new DynamicParameterContainer(load.doubleValue() / item.getPeer().getCpuFactor()));
				}
				catch (InternalException e) {
					e.printStackTrace();
				}
				testbedPanel.updateJobList(jobsList);
				// The highlighted process is cleared because the load change may reassign
				// processes.
				testbedPanel.setCurrentProc(null);
				testbedPanel.updateUI();
			}
			catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, "error: wrong numer format (must be decimal)", APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
			}
		}
		
		// add new job
		if (event.getActionCommand().equals(ACTIONCOMMAND_ADDJOB)) {
			NewJobDlg njdlg = new NewJobDlg(this, "Add new job");
			njdlg.setVisible(true);
			if (njdlg.isApproved()) {
				try {
					// The id is taken even when newJob throws, so job ids can skip numbers; the
					// first job gets id 1.
					long jobId = ++currentJobId;

					testbedPanel.scheduler.newJob(
							new Job(jobId, "demouser", "any job", njdlg.getNumberOfProcessors(), ""), new RequirementsContainer());
				}
				catch (InternalException e) {
					e.printStackTrace();
				}
				catch (NotEnoughWorkersException nwe) {
					JOptionPane.showMessageDialog(this, "Add some workers first!", APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
				}
				testbedPanel.updateJobList(jobsList);
				testbedPanel.updateUI();
			}
		}
		
		// migrate asynchronious
		if (event.getActionCommand().equals(ACTIONCOMMAND_MIGRATE)) {
			// The queue is copied and cleared before any notification is sent, so a migration
			// queued while these are sent goes into the fresh list for the next press and the loop
			// never walks a changing list.
			migrateButton.setEnabled(false);
			testbedPanel.updateUI();
			
			JobMigrationTask[] tasks = new JobMigrationTask[migrations.size()];
			migrations.toArray(tasks);
			migrations.clear();
			
			for (int i = 0; i < tasks.length; i++) {
				JobMigrationTask task = tasks[i];
				// Notifications are sent in the order the scheduler requested them.
				sendMigrationNotify(task.migrationProcess, task.migrationSource, task.migrationDestination);
			}
			testbedPanel.updateUI();
		}
		
		// add new worker
		if (event.getActionCommand().equals(ACTIONCOMMAND_ADDWORKER)) {
			NewWorkerDlg nwdlg = new NewWorkerDlg(this, "Add new worker");
			nwdlg.setVisible(true);
			if (nwdlg.isApproved()) {
				try {
					testbedPanel.scheduler.workerJoined(
							nwdlg.getGuid(),
							new StaticParameterContainer(1.0),
							new DynamicParameterContainer(nwdlg.getWeight()));
				}
				catch (InternalException e) {
					e.printStackTrace();
				}

				testbedPanel.updateCombo(graphSelection);
				testbedPanel.updateUI();
				
				/// enable graph simulation
				if (graphSelection.getItemCount() > 0) {
					graphSelection.setEnabled(true);
					weightInput.setEnabled(true);
					updateButton.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * shuts down the padrmi server
	 */
	private void shutdown() {
		System.out.print("Shutting down... ");
		try {
			Server.stopDefaultServer();
			System.out.println("done");
		}
		catch (Exception e) {
			// Failures are only reported; the stack trace appears only with tallaro.debug set to
			// true.
			System.err.println("error stopping PadRMI protocol server");
			if (debug) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * main function
	 * @param args
	 */
	public static void main(String[] args) {
		String configFile = null;
		
		// if command line argument given -> configFile = args[0]
		if (args.length == 1)
			configFile = args[0];
		
		try {
			new DemoGui(configFile);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Kill and start requests from the scheduler have no effect in this demo.
	 */
	public void killProcess(JobProcess process) {
	}

	public void startProcesses(JobProcess[] processes) {
	}
	
	public void itemStateChanged(ItemEvent e) {
		// a new worker was chosen
		if (e.getItem() instanceof PeerComboItem) {
			// set weight text as inverse of peer's slope
			weightInput.setText(new Double(1.0/((PeerComboItem)e.getItem()).getPeer().getSlope()).toString());
		}
	}

	public LowerEnvelope getLowerEnvelope() {
		return le;
	}

	public void valueChanged(ListSelectionEvent e) {
		if (jobsList.getSelectedIndex() >= 0) {
			JobItem ji = (JobItem)jobsList.getModel().getElementAt(jobsList.getSelectedIndex());
			testbedPanel.setCurrentProc(ji);
			testbedPanel.updateUI();
		}
		else {
			testbedPanel.setCurrentProc(null);
			testbedPanel.updateUI();
		}
	}
	
	class JobMigrationTask {
		public String migrationSource;
		public String migrationDestination;
		public JobProcess migrationProcess;
		
		public JobMigrationTask(JobProcess migrationProcess, String migrationSource, String migrationDestination) {
			this.migrationProcess = migrationProcess;
			this.migrationSource = migrationSource;
			this.migrationDestination = migrationDestination;
		}
	}
	
	private ArrayList<JobMigrationTask> migrations = new ArrayList<JobMigrationTask>();

	/**
	 * Called back by the scheduler; the checkbox is read at call time, so ticking it only affects
	 * later migrations, which are then queued until Migrate is pressed.
	 */
	public void migrateProcess(String source, String destination, JobProcess process) throws IntegrityException {
		if (asyncMigrationCheck.isSelected()) {
			// add to migration list
			migrations.add(new JobMigrationTask(process, source, destination));
			migrateButton.setEnabled(true);
		}
		else {
			sendMigrationNotify(process, source, destination);
		}
		testbedPanel.updateUI();
	}
	
	private void sendMigrationNotify(JobProcess process, String source, String destination) {
		// The destination may not be in the combo items yet and is then shown as "new peer"; the
		// source must be there, since its id is read without a null check.
		PeerComboItem peer = testbedPanel.comboItems.get(destination);
		String dstLabel = "new peer";
		if (peer != null) {
			dstLabel = "" + peer.getId();
		}
		// Builds e.g. "process 3-1 migrated from 2 to 5" from job id 3, pid 1 and the two peer
		// ids.
		addStatusLine(MIGRATION_TEXT.replace("%1", "" + process.getJob().getId() + "-" + process.getPid()).
										replace("%2", "" + testbedPanel.comboItems.get(source).getId()).
										replace("%3", dstLabel));
		
		// adjust worker
		process.setWorker(destination);

		// inform scheduler
		try {
			testbedPanel.getDHSScheduler().processMigrated(process, source);
		}
		catch (InternalException e) {
			e.printStackTrace();
		} catch (IntegrityException e) {
			e.printStackTrace();
		}
		testbedPanel.updateUI();
	}
}
