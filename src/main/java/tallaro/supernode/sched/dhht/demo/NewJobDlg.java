package tallaro.supernode.sched.dhht.demo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Lets the user choose for a new job the settings which can be inserted into the job.
 * As of now this only captures the number of processors required and returns those.
 */
public class NewJobDlg extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	
	/** spinner for handling the processors number */
	private JSpinner nProcs;
	
	/** flag for whether this was approved by the user */
	private boolean approved = false;
	
	/**
	 * Creates a new NewJobDlg using given frame for coordinates.
	 * 
	 * @param frame the frame for getting the location
	 * @param title the title of this dialog
	 */
	public NewJobDlg(JFrame frame, String title){
		// Modal: setVisible(true) blocks the caller until OK or Cancel hides the dialog.
		// isApproved and getNumberOfProcessors are read afterwards.
		super(frame, title, true);
		
		// set close operation, the dialog is closed with the cancel button
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		setResizable(false);
		
		// set layout
		getContentPane().setLayout(new java.awt.BorderLayout());
		
		// create main panel with groups
		JPanel groups = new JPanel();
		groups.setLayout(new BoxLayout(groups, BoxLayout.X_AXIS));
		groups.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		// the editors
		JPanel uiGroup = new JPanel(new GridLayout(1,1,0,5));
		uiGroup.setPreferredSize(new Dimension(100,22));
		uiGroup.add(new JLabel("# Procs:"));
		groups.add(uiGroup);
		
		uiGroup = new JPanel(new GridLayout(1,1,0,5));
		uiGroup.setPreferredSize(new Dimension(225,22));	
		
		nProcs = new JSpinner();
		// The value starts at 1 and stays within 1..Integer.MAX_VALUE. The model holds Integer
		// values, which the cast in getNumberOfProcessors relies on.
		nProcs.setModel(new SpinnerNumberModel(1,1,Integer.MAX_VALUE,1));
		nProcs.setToolTipText("The number of virtually required processors.");
		uiGroup.add(nProcs);

		groups.add(uiGroup);
		
		// add main panel
		getContentPane().add(groups, BorderLayout.CENTER);
		
		// create button panel
		uiGroup = new JPanel(new GridLayout(1,1,10,0));
		// With the row count fixed at one, GridLayout adds a column per button, so Cancel and OK
		// sit side by side.
		uiGroup.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
		
		// add cancel button
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		cancel.setActionCommand("cancel");
		uiGroup.add(cancel);
		
		// add button to set options and start
		JButton ok = new JButton("OK");
		ok.addActionListener(this);
		ok.setActionCommand("ok");
		uiGroup.add(ok);
		
		// register this button as default
		getRootPane().setDefaultButton(ok);		
		
		// add button panel
		getContentPane().add(uiGroup, BorderLayout.SOUTH);
        
		// pack
		pack();		
		
		// locate
		Dimension size = frame.getSize();
		Point location = frame.getLocation();
		// Must follow pack(), which fixes the dialog size. Centres over the frame: a frame at
		// (100, 50) sized 800x600 and a 340x80 dialog give (330, 310).
		setLocation(((size.width / 2) - (getSize().width / 2)) + location.x,((size.height / 2) - (getSize().height / 2)) + location.y);

	}

	/**
	 * Handles cancel/ok buttons.
	 * 
	 * Executes command specified by action event when either is pressed.
	 * 
	 * @see NewJobDlg
	 */
	public void actionPerformed(ActionEvent e) {
		if ( e.getActionCommand().equals("cancel")) {
		// Cancel button
			approved = false;
			// Hidden, not disposed, so the caller can still read approved and the spinner value.
			this.setVisible(false);
		} else if ( e.getActionCommand().equals("ok")) {
		// Ok button
			// ensure correct parameters
			boolean errorOccured = false;
			try {
				int procs = getNumberOfProcessors();
				if ( procs > 0) {
					// we are happy with this
					approved = true;
					this.setVisible(false);
				} else {
					// not happy
					errorOccured = true;
				}
			} catch (NumberFormatException ne) {
				// not happy either
				errorOccured = true;
			}
			
			if (errorOccured) {
				// error message
				JOptionPane.showMessageDialog(this, "Number of processors has to be a positive integer.", "Error", JOptionPane.ERROR_MESSAGE );
			}
			
		}
	}
	
	/**
	 * @return the number of virtually required processors.
	 */
	public int getNumberOfProcessors() {
		return (Integer) nProcs.getValue();
	}
	
	/**
	 * @return true if this has been approved by user.
	 */
	public boolean isApproved() {
		return approved;
	}
}
