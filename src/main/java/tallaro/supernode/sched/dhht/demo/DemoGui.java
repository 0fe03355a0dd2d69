/*
 * A Swing demonstrator for the DHHT scheduler that can run locally or start from a snapshot
 * fetched from a running supernode. The constructor copies a properties file into the system
 * properties, starts the padrmi server, builds the window and gives the GraphPanel a fresh
 * DHHTScheduler that reports back to this frame. Button commands all pass through actionPerformed:
 * they add workers and jobs, change a worker's load, fetch a snapshot that replaces the scheduler,
 * or release queued migrations. migrateProcess either applies a migration at once or queues it in
 * migrations until Migrate is pressed, and testbedPanel is repainted after each change.
 */
package tallaro.supernode.sched.dhht.demo;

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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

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
import tallaro.supernode.sched.dhht.DHHTScheduler;
import tallaro.supernode.sched.dhht.LowerEnvelope;
import tallaro.supernode.sched.dhht.Peer;

public class DemoGui extends JFrame implements ActionListener, ItemListener,
		ListSelectionListener, SchedulerListener {
	
	/**
	 * Set from tallaro.supernode.host before initGui runs, so the address field starts with it; it
	 * may be null if the property is absent.
	 */
	private String supernodeHost;
	/**
	 * The %1, %2 and %3 placeholders are filled by plain String.replace in sendMigrationNotify,
	 * not by a formatter.
	 */
	private static final String MIGRATION_TEXT = "process %1 migrated from %2 to %3";
	/**
	 * Static and set once by the constructor; it only decides whether shutdown prints a stack
	 * trace.
	 */
	public static boolean debug;

	/**
	 * Stays null until the first successful snapshot, which creates a new proxy on every call.
	 */
	private LbGui2Supernode supernode = null;

	private JTextArea statusLines;
	private JTextField ipInput;
	private JComboBox graphSelection;
	private JTextField weightInput;
	private JButton updateButton;
	
	private JButton migrateButton;
	
	private JList jobsList;
	private JCheckBox asyncMigrationCheck;

	
	private static final String ACTIONCOMMAND_RECVSNAPSHOT = "command-recvsnapshot";
	private static final String ACTIONCOMMAND_UPDATESIMULATION = "command-updatesim";
	private static final String ACTIONCOMMAND_ADDWORKER = "command-addworker";
	private static final String ACTIONCOMMAND_ADDJOB = "command-addjob";
	private static final String ACTIONCOMMAND_MIGRATE = "command-migrate";
	private static final String APPLICATION_TITLE = "PUB-Web DHHT Demonstrator";
	
	
	/**
	 * Holds the active scheduler and the peer combo items that every handler and
	 * sendMigrationNotify read; the scheduler is replaced on each snapshot.
	 */
	private GraphPanel testbedPanel;

	/**
	 * Null until a snapshot is fetched; getLowerEnvelope returns it as is.
	 */
	private LowerEnvelope le = null;
	
	private void addStatus(String status)
	{
		statusLines.append(status);
		// Moving the caret to the end scrolls the log to the newest text.
		statusLines.setCaretPosition(statusLines.getText().length());
	}
	
	private void addStatusLine(String status)
	{
		addStatus(status + "\n");
	}
	
	/**
	 * Creates every widget and testbedPanel, so the constructor must call it before assigning the
	 * scheduler; the frame is shown at the end.
	 */
	@SuppressWarnings("serial")
	private void initGui() {
		setTitle(APPLICATION_TITLE);
		this.addWindowListener(new InnerWindowAdapter());
		// Closing is left to InnerWindowAdapter, whose System.exit(0) also runs the shutdown hook
		// that stops the padrmi server.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setSize(new Dimension(1000, 700));
		getContentPane().setLayout(new BorderLayout());

		java.awt.Component intraFillComp = null;

		/* the top panel */
		Panel topPanel = new Panel(new FlowLayout());
		topPanel.setPreferredSize(new Dimension(990, 70));
		JButton recvSnapShotButton = new JButton("Retreive snapshot");
		recvSnapShotButton.setPreferredSize(new Dimension(140, 25));
		recvSnapShotButton.setActionCommand(ACTIONCOMMAND_RECVSNAPSHOT);
		recvSnapShotButton.addActionListener(this);
		JLabel ipLabel = new JLabel("Address:");
		ipInput = new JTextField(supernodeHost);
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
		JLabel ipsnapLabel = new JLabel();
		ipsnapLabel.setPreferredSize(new Dimension(20, 10));
		topPanel.add(ipsnapLabel);
		topPanel.add(recvSnapShotButton);
		intraFillComp = new JLabel();
		intraFillComp.setPreferredSize(new Dimension(60, 10));
		topPanel.add(intraFillComp);
		topPanel.add(addWorkerButton);
		topPanel.add(addJobButton);
		intraFillComp = new JLabel();
		intraFillComp.setPreferredSize(new Dimension(10, 10));
		topPanel.add(intraFillComp);
		
		asyncMigrationCheck = new JCheckBox();
		asyncMigrationCheck.setPreferredSize(new Dimension(250, 25));
		asyncMigrationCheck.setText("Asynchrone Migrationsverzögerung");
		topPanel.add(asyncMigrationCheck);
		graphSelection = new JComboBox();
		graphSelection.setPreferredSize(new Dimension(180, 25));
		// The combo box, weight field and update button stay disabled until at least one peer is
		// in the combo box, after a worker is added or a snapshot is loaded.
		graphSelection.setEnabled(false);
		graphSelection.addItemListener(this);
		JLabel weightLabel = new JLabel("Weight:");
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
		migrateButton.setEnabled(false);
		topPanel.add(graphSelection);
		intraFillComp = new JLabel();
		intraFillComp.setPreferredSize(new Dimension(10, 10));
		topPanel.add(intraFillComp);
		topPanel.add(weightLabel);
		topPanel.add(weightInput);
		intraFillComp = new JLabel();
		intraFillComp.setPreferredSize(new Dimension(10, 10));
		topPanel.add(intraFillComp);
		topPanel.add(updateButton);
		intraFillComp.setPreferredSize(new Dimension(50, 10));
		topPanel.add(intraFillComp);
		topPanel.add(migrateButton);
		intraFillComp = new JLabel();
		intraFillComp.setPreferredSize(new Dimension(380, 10));
		topPanel.add(intraFillComp);

		String[] tmp = new String[0];

		// The panel gets the combo box and weight field so it can refill them from the scheduler's
		// peers.
		testbedPanel = new GraphPanel(graphSelection, weightInput);
		JPanel tmpPanel = new JPanel(new BorderLayout());
		tmpPanel.add(topPanel, "North");
		tmpPanel.add(testbedPanel, "Center");
		jobsList = new JList(tmp);
		JScrollPane jobsScroll = new JScrollPane(jobsList);
		jobsScroll.setPreferredSize(new Dimension(180, 10));
		tmpPanel.add(jobsScroll, "East");
		jobsList.addListSelectionListener(this);
		getContentPane().add(tmpPanel, "Center");
		/* the status text area */
		statusLines = new JTextArea();
		statusLines.setEditable(true);
		JScrollPane logScrollPane = new JScrollPane(statusLines);
		logScrollPane.setMaximumSize(new Dimension(1000, 100));
		logScrollPane.setPreferredSize(new Dimension(1000, 100));
		logScrollPane.setSize(new Dimension(1000, 100));
		this.getContentPane().add(logScrollPane, "South");

		// Centres the frame on the first screen device; adding the bounds' x and y keeps it on
		// that screen in a multi-monitor layout.
		Rectangle screenRect = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getScreenDevices()[0]
				.getDefaultConfiguration().getBounds();
		setLocation(screenRect.width / 2 - getSize().width / 2 + screenRect.x,
				screenRect.height / 2 - getSize().height / 2 + screenRect.y);
		this.setVisible(true);
	}

	/**
	 * Each block checks the command on its own, so an event runs exactly the block whose command
	 * string it carries.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getActionCommand().equals(ACTIONCOMMAND_RECVSNAPSHOT)) {
			snapshot();
		}
		if (evt.getActionCommand().equals(ACTIONCOMMAND_UPDATESIMULATION)) {
			try {
				// Parsing happens before the scheduler call, so for example "abc" raises
				// NumberFormatException and only the error dialog appears, with no load change.
				Double weight = new Double(weightInput.getText());
				try {
					testbedPanel.getScheduler().workerLoadChanged(
							((PeerComboItem) graphSelection.getSelectedItem())
									.getGuid(),
							new DynamicParameterContainer(weight.doubleValue()));
				} catch (InternalException e) {
					e.printStackTrace(); 
				}
				testbedPanel.updateJobList(jobsList);
				testbedPanel.updateUI();
			} catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this, "error: wrong numer format (must be decimal)", APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
			}
		}
		
		if (evt.getActionCommand().equals(ACTIONCOMMAND_ADDJOB))
		{
			NewJobDlg addJobDlg = new NewJobDlg(this, "Add new job");
			addJobDlg.setVisible(true);
			if (addJobDlg.isApproved())
			{
				try {
					// The counter is incremented before use, so the first job gets id 1; being
					// static, it is shared by every DemoGui instance.
					long jobId = ++currentJobId;
					// The job asks for the processor count chosen in the dialog. If no worker
					// exists, NotEnoughWorkersException shows a dialog, and the job list is
					// refreshed in any case.
					testbedPanel.scheduler.newJob(new Job(jobId, "joge", "any job", addJobDlg.getNumberOfProcessors(), ""), new RequirementsContainer());
				} catch (InternalException e) {
					e.printStackTrace();
				} catch (NotEnoughWorkersException e) {
					JOptionPane.showMessageDialog(this, "Add some workers first!", APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
				}
				testbedPanel.updateJobList(jobsList);
				testbedPanel.updateUI();
			}
		}
		
		if (evt.getActionCommand().equals(ACTIONCOMMAND_ADDWORKER))
		{
			NewWorkerDlg addWorkerDlg = new NewWorkerDlg(this, "Add new worker");
			addWorkerDlg.setVisible(true);
			if (addWorkerDlg.isApproved())
			{
				try {
					
					// Each worker added by hand gets a static CPU power of 1.0 and the dialog's
					// weight as its dynamic load.
					testbedPanel.getScheduler().workerJoined(addWorkerDlg.getGuid(), new StaticParameterContainer(1.0), new DynamicParameterContainer(addWorkerDlg.getWeight()));
				} catch (InternalException e) {
					e.printStackTrace();
				}
				testbedPanel.updateCombo(graphSelection);
				testbedPanel.updateUI();
				if (graphSelection.getItemCount()>0)
				{
					this.graphSelection.setEnabled(true);
					this.weightInput.setEnabled(true);
					this.updateButton.setEnabled(true);
				}
			}
		}
		
		if (evt.getActionCommand().equals(ACTIONCOMMAND_MIGRATE))
		{
			migrateButton.setEnabled(false);
			testbedPanel.updateUI();

			// The queue is copied and cleared before any notification is sent, so a task added
			// while the loop runs stays queued for the next press instead of changing the list
			// being walked.
			JobMigrationTask[] tmpMigrations = new JobMigrationTask[migrations.size()]; 
			migrations.toArray(tmpMigrations);
			migrations.clear();
			
			for (int i=0; i<tmpMigrations.length; i++)
			{
				JobMigrationTask nextTask = tmpMigrations[i];
				sendMigrationNotify(nextTask.migrationProcess, 
					nextTask.migrationSource, 
					nextTask.migrationDestination);
			}
			testbedPanel.updateUI();
		}
	}

	/**
	 * path is the configuration file to load; null means etc/my-tallaro-demo.conf. A missing or
	 * unreadable file ends the constructor with an exception before any window is shown.
	 */
	public DemoGui(String path) throws Exception {
		
		// Java looks up URL protocol handlers in the packages named by this property, so it must
		// be set before snapshot builds the supernode URL.
		System.setProperty("java.protocol.handler.pkgs", "padrmi");
		
		System.out.print("Loading PUB-Web properties ...");
		Properties props = new Properties();
		if(path != null){
			try (FileInputStream in = new FileInputStream(path)) { props.load(in); }
		}else{
			try (FileInputStream in = new FileInputStream("etc/my-tallaro-demo.conf")) { props.load(in); }
		}
		// Every entry becomes a system property, so later System.getProperty reads, such as
		// tallaro.debug and tallaro.supernode.host, see the file's values.
		for(Map.Entry<String, String> p : (Set<Map.Entry<String, String>>)(Set)props.entrySet()){
			System.setProperty(p.getKey(), p.getValue());
		}
		// Debug output is on only when tallaro.debug is "true", ignoring case.
		debug = "true".equalsIgnoreCase(System.getProperty("tallaro.debug"));
		this.supernodeHost = System.getProperty("tallaro.supernode.host");
		System.out.println(" done");
		
		// If the server fails to start, the process exits with -1 before any window appears.
		try {
			// start the ppRMI server
			Server.startDefaultServer();
			// register shutdown hooks
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					shutdown();
				}
			});
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(-1);
		}
		initGui();
		// The scheduler is created only here, after initGui has built testbedPanel, and it gets
		// this frame as its listener.
		testbedPanel.scheduler = new DHHTScheduler(this);
	}

	/**
	 * Connects to the supernode and replaces the local scheduler with one built from the remote
	 * schedule. Any failure shows a dialog and leaves the previous scheduler in place.
	 */
	private void snapshot() {
		try {
			String inputValue = ipInput.getText();
			// An empty field keeps the existing tallaro.supernode.host value rather than clearing
			// it.
			if (!inputValue.equals(""))
			{
				System.setProperty("tallaro.supernode.host", inputValue);
			}
			
			StaticSupernodeConnector sk = new StaticSupernodeConnector();
			sk.connect();
			// The endpoint is the connector's supernode URL followed by "/LbGui2Supernode", the
			// interface's simple name.
			URL supernodeURL = new URL(sk.getSupernodeUrl() + "/" + LbGui2Supernode.class.getSimpleName());
			supernode = (LbGui2Supernode) Server.getDefaultServer().getProxyFactory().createProxy(supernodeURL, LbGui2Supernode.class);

			// The snapshot list is read by position: index 0 is the LowerEnvelope and index 1 the
			// process Hashtable.
			List snapshot = (List) supernode.getScheduleSnapshot();
			le = (LowerEnvelope) snapshot.get(0);
			Hashtable processTable = (Hashtable) snapshot.get(1);
			testbedPanel.setDHHTScheduler(new DHHTScheduler(this.le, processTable, this));
			
			// Every fetched peer's static CPU power is reset to 1.0, the same value given to
			// workers added by hand.
			Enumeration peers = testbedPanel.getScheduler().getLowerEnvelope().getPeers().elements();
			while(peers.hasMoreElements())
				((Peer)peers.nextElement()).setStaticcpuPower(1.0);
			
			// The new scheduler is wired to this frame and its thread started before the combo box
			// and job list are refilled from it.
			testbedPanel.getScheduler().setListener(this);
			testbedPanel.getScheduler().initThread();
			testbedPanel.updateCombo(graphSelection);
			testbedPanel.updateJobList(jobsList);
			if (graphSelection.getItemCount()>0)
			{
				this.graphSelection.setEnabled(true);
				this.weightInput.setEnabled(true);
				this.updateButton.setEnabled(true);
			}
			testbedPanel.updateUI();
		} catch (PpException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "error getting snapshot: " + e.getLocalizedMessage(), APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "error getting snapshot: malformed url", APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
		} catch (IntegrityException e) {

			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "error getting snapshot: " + e.getLocalizedMessage(), APPLICATION_TITLE, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Runs from the shutdown hook. A failure to stop the server is reported on stderr, with the
	 * stack trace only when debug is on.
	 */
	private void shutdown() {
		System.out.print("Shutting down... ");
		try {
			// close the server
			Server.stopDefaultServer();
			System.out.println("done");
		} catch (Exception e) {
			System.err.println("error stopping PadRMI protocol server");
			if(debug) e.printStackTrace();
		}
	}
	
	/**
	 * start point
	 * 
	 * @param args optional path of the properties file
	 */
	public static void main(String[] args) {
		// A path is taken only when exactly one argument is given; otherwise the constructor falls
		// back to etc/my-tallaro-demo.conf.
		String path = null;
		if(args.length == 1){
			path = args[0];
		}
		try {
			new DemoGui(path);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private class InnerWindowAdapter extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			System.exit(0);
		}
	}

	public LowerEnvelope getLowerEnvelope() {
		return le;
	}

	/**
	 * A selection change fires a deselect for the old item and then a select for the new one, so
	 * the field ends up showing the newly selected peer's weight.
	 */
	public void itemStateChanged(ItemEvent arg0) {
		if (arg0.getItem() instanceof PeerComboItem)
			weightInput.setText(
					new Double(
							((PeerComboItem)arg0.getItem()).getPeer().getWeight()
						).toString());
		
	}

	public void killProcess(JobProcess p) {
		
	}
	
	/**
	 * One migration held back while the asynchronous check box is ticked; its fields are passed
	 * unchanged to sendMigrationNotify.
	 */
	class JobMigrationTask
	{
		public String migrationSource; 
		public String migrationDestination; 
		public JobProcess migrationProcess;
		
		public JobMigrationTask(JobProcess process, String source, String destination)
		{
			this.migrationProcess = process;
			this.migrationSource = source;
			this.migrationDestination = destination;
		}
	}
	
	private static int currentJobId = 0;
	
	/**
	 * Filled only by migrateProcess in asynchronous mode and drained by the Migrate command.
	 */
	private ArrayList<JobMigrationTask> migrations = new ArrayList<JobMigrationTask>();
	
	/**
	 * With the asynchronous check box ticked, the migration is queued and the Migrate button
	 * enabled; otherwise it is applied at once.
	 */
	public void migrateProcess(String source, String destination,
			JobProcess p) throws IntegrityException {
		
		if (asyncMigrationCheck.isSelected())
		{
			migrations.add(new JobMigrationTask(p, source, destination));
			migrateButton.setEnabled(true);
		} else
			sendMigrationNotify(p, source, destination);
		
		testbedPanel.updateUI();
	}
	
	/**
	 * Logs the move, points the process at its new worker and then tells the scheduler, passing
	 * the old source. For example, process 0 of job 3 moving from the peer with id 1 to an unknown
	 * destination logs "process 3-0 migrated from 1 to new peer".
	 */
	private void sendMigrationNotify(JobProcess p, String source, String destination)
	{
		PeerComboItem destPeerItem = testbedPanel.comboItems.get(destination);
		String destName = "new peer";
		if (destPeerItem!=null)
			destName = ""+destPeerItem.getId();
		
		addStatusLine(MIGRATION_TEXT.replace("%1", ""+p.getJob().getId()+"-"+p.getPid()).replace("%2", ""+testbedPanel.comboItems.get(source).getId()).replace("%3", destName));
		
		// The worker is changed before processMigrated is called, so the scheduler already sees
		// the destination on the process.
		p.setWorker(destination);
		try
		{
			testbedPanel.getScheduler().processMigrated(p, source);
		} catch (InternalException e) {
			e.printStackTrace();
		} catch (IntegrityException e) {
			e.printStackTrace();
		}
		testbedPanel.updateUI();
	}

	public void startProcesses(JobProcess[] processToStart) {
		
	}

	/**
	 * Every job list selection change repaints the graph panel.
	 */
	public void valueChanged(ListSelectionEvent arg0) {
		testbedPanel.updateUI();
		
	}
	
}
