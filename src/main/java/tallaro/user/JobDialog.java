package tallaro.user;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Window of one job: its event log, stdout and stderr, with the lines appended as they arrive. */
public class JobDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    private JTextArea eventLog = createArea();
    private JTextArea stdOut = createArea();
    private JTextArea stdErr = createArea();

    public JobDialog(JFrame parent, String title)
    {
        // not modal: several job windows stay open beside the main window
        super(parent, title, false);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Event Log", new JScrollPane(eventLog));
        tabs.addTab("Stdout", new JScrollPane(stdOut));
        tabs.addTab("Stderr", new JScrollPane(stdErr));
        getContentPane().add(tabs, BorderLayout.CENTER);
        setPreferredSize(new Dimension(600, 400));
        pack();
        setLocationRelativeTo(parent);
    }

    private static JTextArea createArea()
    {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setFont(new Font("Monospaced", Font.PLAIN, 12));
        return area;
    }

    public void appendEventLog(String line)
    {append(eventLog, line);}

    public void appendStdOut(String line)
    {append(stdOut, line);}

    public void appendStdErr(String line)
    {append(stdErr, line);}

    /** Lines arrive on network threads, so the text is changed on the event thread. */
    private static void append(final JTextArea area, final String line)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {area.append(line + "\n");}
        });
    }
}
