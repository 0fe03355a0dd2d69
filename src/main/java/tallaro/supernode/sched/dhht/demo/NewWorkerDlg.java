package tallaro.supernode.sched.dhht.demo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the id (guid) and the weight of a new simulated worker.
 */
public class NewWorkerDlg extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	
	/** field for the worker id */
	private JTextField guid;
	
	/** field for the weight */
	private JTextField weight;
	
	/** flag for whether this was approved by the user */
	private boolean approved = false;
	
	/**
	 * Creates a new NewWorkerDlg using given frame for coordinates.
	 * 
	 * @param frame the frame for getting the location
	 * @param title the title of this dialog
	 */
	public NewWorkerDlg(JFrame frame, String title){
		// Modal: setVisible(true) blocks the caller until OK or Cancel hides the dialog.
		super(frame, title, true);
		
		// set close operation, the dialog is closed with the cancel button
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		setResizable(false);
		
		// set layout
		getContentPane().setLayout(new java.awt.BorderLayout());
		
		// labels on the left, editors on the right
		JPanel groups = new JPanel(new BorderLayout(10, 0));
		groups.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		JPanel uiGroup = new JPanel(new GridLayout(2,1,0,5));
		uiGroup.setPreferredSize(new Dimension(100,49));
		uiGroup.add(new JLabel("Worker id:"));
		uiGroup.add(new JLabel("Weight:"));
		groups.add(uiGroup, BorderLayout.WEST);
		
		uiGroup = new JPanel(new GridLayout(2,1,0,5));
		uiGroup.setPreferredSize(new Dimension(225,49));
		guid = new JTextField();
		guid.setToolTipText("The unique id (guid) of the worker.");
		uiGroup.add(guid);
		weight = new JTextField("1.0");
		weight.setToolTipText("The weight of the worker, a decimal number of at least 0.");
		uiGroup.add(weight);
		groups.add(uiGroup, BorderLayout.CENTER);
		
		// add main panel
		getContentPane().add(groups, BorderLayout.CENTER);
		
		// create button panel
		uiGroup = new JPanel(new GridLayout(1,1,10,0));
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
		
		// centre over the frame
		Dimension size = frame.getSize();
		Point location = frame.getLocation();
		setLocation(((size.width / 2) - (getSize().width / 2)) + location.x,((size.height / 2) - (getSize().height / 2)) + location.y);

	}

	/**
	 * Handles cancel/ok buttons; wrong input keeps the dialog open with an error message.
	 */
	public void actionPerformed(ActionEvent e) {
		if ( e.getActionCommand().equals("cancel")) {
			approved = false;
			this.setVisible(false);
		} else if ( e.getActionCommand().equals("ok")) {
			// ensure correct parameters
			boolean errorOccured = false;
			try {
				if (getGuid().length() > 0 && getWeight() >= 0) {
					approved = true;
					this.setVisible(false);
				} else {
					errorOccured = true;
				}
			} catch (NumberFormatException ne) {
				errorOccured = true;
			}
			
			if (errorOccured) {
				JOptionPane.showMessageDialog(this, "The worker id must not be empty and the weight has to be a decimal number of at least 0.", "Error", JOptionPane.ERROR_MESSAGE );
			}
			
		}
	}
	
	/**
	 * @return the worker id
	 */
	public String getGuid() {
		return guid.getText().trim();
	}
	
	/**
	 * @return the weight
	 * @throws NumberFormatException if the field holds no decimal number
	 */
	public double getWeight() {
		return Double.parseDouble(weight.getText().trim());
	}
	
	/**
	 * @return true if this has been approved by user.
	 */
	public boolean isApproved() {
		return approved;
	}
}
