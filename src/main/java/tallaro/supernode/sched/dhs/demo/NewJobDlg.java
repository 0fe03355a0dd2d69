/*
 * Modal dialog that asks for the number of processors a new job needs. The constructor puts a
 * label and an integer spinner above Cancel and OK buttons and centres the dialog over its owner.
 * Both buttons go to actionPerformed, which hides the dialog. Because the dialog is modal, the
 * caller's setVisible(true) returns only after that, and the caller then reads isApproved and
 * getNumberOfProcessors.
 */
package tallaro.supernode.sched.dhs.demo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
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
 * The NewJobDlg class allows to enter the desired number of processors for a new job.
 */
public class NewJobDlg extends JDialog implements ActionListener {
    private static final long serialVersionUID = 1L;	
    
    private JSpinner nProcs;
    /**
     * Stays false unless OK is pressed with a positive count; Cancel sets it back to false.
     */
    private boolean approved = false;
    
    public NewJobDlg(JFrame owner, String title) {
        super(owner, title, true);
        
        // Closing the window does nothing, so the dialog can only be left through Cancel or OK.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
        
        getContentPane().setLayout(new BorderLayout());
        
        
        // Create controls
        JPanel labels = new JPanel(); 
        labels.setLayout(new BoxLayout(labels, BoxLayout.X_AXIS));
        labels.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
       
        // Create label
        JPanel labelNProcs = new JPanel(new GridLayout(1, 1, 0, 5));
        labelNProcs.setPreferredSize(new Dimension(100, 22));
        labelNProcs.add(new JLabel("# Procs:"));
        labels.add(labelNProcs);
        
        JPanel controlNProcs = new JPanel(new GridLayout(1, 1, 0, 5));
        controlNProcs.setPreferredSize(new Dimension(225, 22));
        
        // Create spinner
        nProcs = new JSpinner();
        
        // Set number model
        SpinnerNumberModel numModelProcs = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE,1);
        // The model allows 1 to Integer.MAX_VALUE in steps of 1 and starts at 1, so its value is
        // an Integer, the type getNumberOfProcessors casts to.
        nProcs.setModel(numModelProcs);
        nProcs.setToolTipText("The number of virtually required processors.");
        
        controlNProcs.add(nProcs);
        labels.add(controlNProcs);
               
        
        //add all
        getContentPane().add(labels, BorderLayout.CENTER);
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
        // OK is the default button, so pressing Enter in the dialog triggers it.
        getRootPane().setDefaultButton(btnOk);
        getContentPane().add(panelButtons, BorderLayout.SOUTH);
        
        pack();
        
        // Centres the dialog over its owner once pack() has fixed its size; owner must not be null
        // here.
        setLocation(
            (owner.getSize().width / 2 - this.getSize().width / 2) + owner.getX(),
            (owner.getSize().height / 2 - this.getSize().height  / 2) + owner.getY());
    }

    public void actionPerformed(ActionEvent action) {
        
        if (action.getActionCommand().equals("cancel")) {
            approved = false;
            setVisible(false);           
        } else if (action.getActionCommand().equals("ok")) {
            // Both the range check and the NumberFormatException path lead to the same error
            // message and keep the dialog open with approved unchanged.
            boolean wrongText = false;          
            try {
                if (getNumberOfProcessors() > 0) {                   
                    approved = true;
                    setVisible(false);
                } else {
                    wrongText = true;
                }
                           
            } catch (NumberFormatException nfe) {
                    wrongText = true;                
            }            
            if (wrongText) {
                JOptionPane.showMessageDialog(this,
                    "Number of processors has to be a positive integer.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        } 
    }

    
    
    /**
     * Reads the spinner's current value; it means something only after the dialog has closed with
     * isApproved true.
     */
    public int getNumberOfProcessors() {
        return (Integer) nProcs.getValue();
    }
    
    public boolean isApproved() {
        return approved;
    }
}
