package tallaro.user;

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
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import tallaro.supernode.sched.RequirementsContainer;

/** Dialog for creating a new job with all properties required for submitting new jobs to the grid. */
public class NewJobDialog extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /** The job description as specified by user. */
    private JTextField desc;

    /** The number of required processors. */
    private JSpinner nProcs;

    /** The program to be executed. */
    private JTextField program;

    /** Arguments of the program to be executed. */
    private JTextField args;

    /** The importance of speed relative to locality. */
    private JSlider importance;

    /** The amount of required memory. */
    private JTextField memory;

    /** The minimum required L1 cache size. */
    private JTextField l1Size;

    /** The minimum required L2 cache size. */
    private JTextField l2Size;

    /** Was this dialog approved by the user? */
    private boolean approved = false;

    public NewJobDialog(JFrame parent, String title)
    {
        // initialize a modal dialog
        super(parent, title, true);
        // The window close button is ignored; only Cancel or OK dismiss the dialog, so approved
        // always reflects a button press.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
        getContentPane().setLayout(new BorderLayout());

        // outer panel
        JPanel outer = new JPanel();
        outer.setLayout(new BoxLayout(outer, BoxLayout.X_AXIS));
        outer.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // labels
        JPanel labels = new JPanel(new GridLayout(8, 1, 0, 5));
        labels.setPreferredSize(new Dimension(100, 200));
        // Labels pair with fields by row in two 8x1 grids, so both lists must be kept in the same
        // order.
        labels.add(new JLabel("Job Name:"));
        labels.add(new JLabel("# Procs:"));
        labels.add(new JLabel("Program:"));
        labels.add(new JLabel("Arguments:"));
        labels.add(new JLabel("Speed / Cache:"));
        labels.add(new JLabel("Memory (MB):"));
        labels.add(new JLabel("Min. L1 (kB):"));
        labels.add(new JLabel("Min. L2 (kB):"));
        outer.add(labels);

        // fields
        JPanel fields = new JPanel(new GridLayout(8, 1, 0, 5));
        fields.setPreferredSize(new Dimension(225, 200));
        desc = new JTextField();
        desc.setToolTipText("Short description of the BSP program.");
        fields.add(desc);
        nProcs = new JSpinner();
        // Minimum 1, so getNumberOfProcessors is never below 1; the model holds Integers, which
        // that getter's cast relies on.
        nProcs.setModel(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
        nProcs.setToolTipText("The number of required processors.");
        fields.add(nProcs);
        program = new JTextField();
        program.setToolTipText("<html>Full class name (<b>not</b> the file name) of the BSP program.</html>");
        fields.add(program);
        args = new JTextField();
        args.setToolTipText("The command line arguments (if any) for your program (separator is space).");
        fields.add(args);
        // Range 0 to 100 starting at 0, which getRequirements turns into full weight on speed.
        importance = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
        importance.setToolTipText("Importance of CPU speed (left position) versus locality (right position).");
        fields.add(importance);
        // The "0" defaults let getRequirements parse these fields when the user leaves them
        // untouched.
        memory = new JTextField("0");
        memory.setToolTipText("Amount of required main Memory.");
        fields.add(memory);
        l1Size = new JTextField("0");
        l1Size.setToolTipText("Minimum required L1 cache size (processors with less will be ignored).");
        fields.add(l1Size);
        l2Size = new JTextField("0");
        l2Size.setToolTipText("Minimum required L2 cache size (processors with less will be ignored).");
        fields.add(l2Size);
        outer.add(fields);
        getContentPane().add(outer, BorderLayout.CENTER);

        // create control buttons
        JPanel buttons = new JPanel(new GridLayout(1, 1, 10, 0));
        // With one row fixed, GridLayout adds a column per button, so Cancel and OK sit side by
        // side.
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        cancel.setActionCommand("cancel");
        buttons.add(cancel);
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        ok.setActionCommand("ok");
        buttons.add(ok);
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(ok);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // center on the parent frame
        pack();
        // Centers on the parent; e.g. parent 800 wide at x=100 and dialog 340 wide gives x = 400 -
        // 170 + 100 = 330. The parent must not be null.
        setLocation((parent.getSize().width/2) - (getSize().width/2) + parent.getX(),
                    (parent.getSize().height/2) - (getSize().height/2) + parent.getY());
    }

    /**
     * Listen for OK and Cancel buttons.
     * @param evt The user action.
     */
    public void actionPerformed(ActionEvent evt)
    {
        // Hiding the modal dialog returns control to the caller of setVisible(true), which then
        // reads isApproved.
        if (evt.getActionCommand().equals("cancel"))
        {
            approved =false;
            setVisible(false);
        }
        else if (evt.getActionCommand().equals("ok"))
        {
            approved = true;
            setVisible(false);
        }
    }

    /**
     * The job description entered by the user.
     * @return The job description
     */
    public String getDescription()
    {return desc.getText();}

    /**
     * The number of processors specified by the user.
     * @return The number of processors.
     */
    public int getNumberOfProcessors()
    {return ((Integer) nProcs.getValue()).intValue();}

    /**
     * The program for the job to be executed.
     * @return The program.
     */
    public String getProgram()
    {return program.getText();}

    /**
     * The command line arguments for the program to be executed.
     * @return The command line arguments.
     */
    public String[] getArguments()
    {
        // Empty or blank text gives no arguments instead of one empty argument.
        if (args.getText().trim().isEmpty()) return new String[0];
        // Runs of spaces or tabs separate arguments, so "a  b\tc" gives three; leading and
        // trailing ones are dropped.
        return args.getText().trim().split("\\s+");
    }

    /**
     * The job's hardware requirements entered by the user.
     * @return The requirements of the job.
     */
    public RequirementsContainer getRequirements()
    {
        // Slider left (0) gives speed weight 1.0, right (100) gives 0.0; e.g. 25 gives 0.75.
        double speedWeight = (100 - importance.getValue())/100.0;
        // Memory is in MB and cache sizes in kB as labelled; non-integer or empty text throws
        // NumberFormatException.
        return new RequirementsContainer(speedWeight, Integer.parseInt(memory.getText()),
                Integer.parseInt(l1Size.getText()), Integer.parseInt(l2Size.getText()));
    }

    /**
     * Is this dialog accepted or rejected by the user?
     * @return 'true' if accepted, 'false' if rejected.
     */
    public boolean isApproved()
    {return approved;}
}
