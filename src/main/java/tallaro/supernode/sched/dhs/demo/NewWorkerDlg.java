/*
 * Modal Swing dialog that asks for the id and the weight of a new simulated worker. The
 * constructor lays out a label column beside a field column with the Cancel and OK buttons below,
 * packs the dialog and centres it on its owner. OK checks the input in actionPerformed: valid
 * input sets the approved flag and hides the dialog, wrong input keeps it open. Hiding it ends the
 * blocking setVisible(true) call, after which the caller reads the entered values.
 */
package tallaro.supernode.sched.dhs.demo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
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
 * The NewWorkerDlg class asks for the id (guid) and the weight of a new simulated worker.
 */
public class NewWorkerDlg extends JDialog implements ActionListener {
    private static final long serialVersionUID = 1L;	
    
    private JTextField guid;
    private JTextField weight;
    /**
     * Stays false until OK passes validation, and Cancel sets it back to false, so a dialog shown
     * again reports only the latest choice.
     */
    private boolean approved = false;
    
    /**
     * The dialog is modal, so setVisible(true) blocks until OK or Cancel hides it. Read isApproved,
     * getGuid and getWeight afterwards.
     */
    public NewWorkerDlg(JFrame owner, String title) {
        super(owner, title, true);
        
        // Cancel and OK are the only ways out.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
        
        getContentPane().setLayout(new BorderLayout());
        
        // Labels on the left, fields on the right
        JPanel labels = new JPanel(new BorderLayout(10, 0)); 
        labels.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        JPanel labelPanel = new JPanel(new GridLayout(2, 1, 0, 5));
        labelPanel.setPreferredSize(new Dimension(100, 49));
        labelPanel.add(new JLabel("Worker id:"));
        labelPanel.add(new JLabel("Weight:"));
        labels.add(labelPanel, BorderLayout.WEST);
        
        JPanel controlPanel = new JPanel(new GridLayout(2, 1, 0, 5));
        controlPanel.setPreferredSize(new Dimension(225, 49));
        guid = new JTextField();
        guid.setToolTipText("The unique id (guid) of the worker.");
        controlPanel.add(guid);
        weight = new JTextField("1.0");
        weight.setToolTipText("The weight of the worker, a decimal number of at least 0.");
        controlPanel.add(weight);
        labels.add(controlPanel, BorderLayout.CENTER);
        
        //add all
        getContentPane().add(labels, BorderLayout.CENTER);
        // With a nonzero row count GridLayout works out the columns from the number of components,
        // so the two buttons share one row in two equal cells.
        JPanel panelButtons = new JPanel(new GridLayout(1, 1, 10, 0));
        panelButtons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(this);
        btnCancel.setActionCommand("cancel");
        panelButtons.add(btnCancel);
        JButton btnOk = new JButton("OK");
        btnOk.addActionListener(this);
        btnOk.setActionCommand("ok");
        panelButtons.add(btnOk);
        // Enter triggers OK.
        getRootPane().setDefaultButton(btnOk);
        getContentPane().add(panelButtons, BorderLayout.SOUTH);
        
        // Packing has to come before centring, because the centring uses the packed size: for an
        // owner 800 wide at x 100 and a dialog 350 wide, x is 400 - 175 + 100 = 325.
        pack();
        
        // Centres on the owner.
        setLocation(
            (owner.getSize().width / 2 - this.getSize().width / 2) + owner.getX(),
            (owner.getSize().height / 2 - this.getSize().height  / 2) + owner.getY());
    }

    public void actionPerformed(ActionEvent action) {
        
        if (action.getActionCommand().equals("cancel")) {
            approved = false;
            setVisible(false);           
        } else if (action.getActionCommand().equals("ok")) {
            // If the input is wrong, the dialog stays open and shows an error.
            boolean wrongText = false;          
            try {
                // The && skips parsing when the id is empty. A weight of "-1" fails the check and
                // "abc" throws; both show the same message. "NaN" parses but fails >= 0, so it is
                // rejected too.
                if (getGuid().length() > 0 && getWeight() >= 0) {                   
                    approved = true;
                    // Hiding the modal dialog returns control to the code that called
                    // setVisible(true).
                    setVisible(false);
                } else {
                    wrongText = true;
                }
            } catch (NumberFormatException nfe) {
                    wrongText = true;                
            }            
            if (wrongText) {
                JOptionPane.showMessageDialog(this,
                    "The worker id must not be empty and the weight has to be a decimal number of at least 0.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        } 
    }

    public String getGuid() {
        // Trimming makes an id of only spaces count as empty, so OK rejects it.
        return guid.getText().trim();
    }
    
    /**
     * Throws NumberFormatException if the field holds no decimal number.
     */
    public double getWeight() {
        return Double.parseDouble(weight.getText().trim());
    }
    
    public boolean isApproved() {
        return approved;
    }
}
