/*
 * Draws the state of a DoubleHashingScheduler as a chart and lets the user change a peer's CPU
 * availability by dragging its line. paintComponent first sets the pixel frame and draws the axes
 * in drawCross. drawAll then draws one line through the origin per peer and, for each job process,
 * a vertical line whose x is the value the scheduler's h returns. Every drawing step maps value
 * units to a virtual canvas and then to pixels through static fields shared with revert_x and
 * revert_y, so the mouse handlers rely on the frame of the last paint. Drawing also records
 * tooltip rectangles that mouseMoved hit-tests, and updateCombo gives each peer the id and colour
 * used by all other code.
 */
package tallaro.supernode.sched.dhs.demo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolTip;

import tallaro.InternalException;
import tallaro.JobProcess;
import tallaro.supernode.sched.DynamicParameterContainer;
import tallaro.supernode.sched.dhht.Peer;
import tallaro.supernode.sched.dhs.DoubleHashingScheduler;

/**
 * The GraphPanel class is Java Swing implementation of a panel which provides a visual 
 * representation of the algorithm operations done on 
 * {@link tallaro.supernode.sched.dhs.DoubleHashingScheduler} class.
 */
public class GraphPanel extends JPanel implements MouseListener, MouseMotionListener  {		
	
	private static final long serialVersionUID = 1L;
    /**
     * Combo entries keyed by peer guid. updateCombo rebuilds the table, and the drawing and mouse
     * code read colours and labels from it.
     */
    public Hashtable<String, PeerComboItem> comboItems = new Hashtable();
    /**
     * Pixels kept free below the x axis for the job markers that drawJob draws under it.
     */
    private static final int LOWERENV_AND_JOB_HEIGHT = 50;   
    /**
     * Graphics of the latest paint. Every draw helper uses it, so they only work after
     * paintComponent has run.
     */
    private Graphics2D graphics;
    /**
     * Pixel frame of the plot, as origin offset and extent, set by drawCross on each paint. The
     * fields are static, so all panels share them and revert_x and revert_y use whichever panel
     * painted last.
     */
    static double d_x0 = 0;
    static double d_y0 = 0;
    static double d_x1 = 0;
    static double d_y1 = 0;
    /**
     * Extent of the virtual canvas that calc_x and calc_y scale onto the pixel frame.
     */
    static double virtual_x = 1000;
    static double virtual_y = 800;
    /**
     * Tick counts per axis for drawCross; they also enter the value-to-virtual step sizes.
     */
    static int units_x = 10;
    static int units_y = 7;
    /**
     * Process picked in the job list. drawAll draws it against every peer instead of only its
     * worker.
     */
    private JobItem currentProc = null;
    
    /**
     * Set by setDHSScheduler. When it is null paintComponent draws only the axes; updateCombo,
     * updateJobList and mousePressed need it set.
     */
    protected DoubleHashingScheduler scheduler;   
    private JComboBox graphSelection;
    private JTextField weightInput; 
    /**
     * Peer colours, indexed by (id - 1) modulo the array length in updateCombo, so id 7 wraps back
     * to red.
     */
    private static final Color graphColors[] = {Color.RED, 
                    Color.BLUE,
                    new Color(0, 190, 0),
                    Color.MAGENTA,
                    new Color(90, 90, 250),
                    new Color(220, 100, 0)                
    };    
    /**
     * Names shown in the combo for the colours above. The same index is used, so both arrays must
     * keep the same order and length.
     */
    private static final String graphColorNames[] = {"red", 
        "blue", 
        "green", 
        "magenta", 
        "lightblue", 
        "brown" };
    
	/**
	 * Creates a new instance of GraphPanel class.
	 */
	public GraphPanel (JComboBox graphSelection, JTextField weightInput) {
		// The combo and text field are kept so that a press can select the grabbed peer and a
		// release can show its new weight.
		this.graphSelection = graphSelection;
		this.weightInput = weightInput;
        // One tooltip component is added as a child and reused; mouseMoved moves it and changes
        // its text.
        tooltip = new JToolTip();
        tooltip.setVisible(false);
        add(tooltip);
        addMouseMotionListener(this);  
        addMouseListener(this);
	}
    
    protected void paintComponent(Graphics g) {          
        super.paintComponent(g);
                
        graphics = (Graphics2D) g;  
        
        // drawCross must run first: it sets the pixel frame that every later coordinate conversion
        // uses.
        drawCross ();
                           
        if (scheduler != null) {
            //draw all graphs (processing time worker guid)
            drawAll (scheduler);
        }
	}
       
    /**
     * Paints all graphics to the panel
     */
    protected void drawAll(DoubleHashingScheduler dhs) {
        
        // Steps from value units to virtual units: x value 1 maps to 1000, the full axis, and y
        // value 1 maps to 800/7*10 ≈ 1142.9. The top of the y axis at 800 is therefore y value
        // 0.7.
        double xValueStep = virtual_x/units_x *10;
        double yValueStep = virtual_y/units_y *10; 
        
        // Tooltip regions are rebuilt on every draw so that they match the current geometry.
        removeAllToolTips();
        
        //draw graphs
        if (dhs != null) {
            Map<String, DoubleHashingScheduler.Peer> peers = dhs.getPeers();
            for (Map.Entry<String, DoubleHashingScheduler.Peer> entry : peers.entrySet()) {

                DoubleHashingScheduler.Peer currentPeer = entry.getValue();
                String guid = entry.getKey();

                PeerComboItem item = comboItems.get(guid);
                if (item != null) {
                    graphics.setColor (item.getColor());
                }

                drawFunction (0, currentPeer.getSlope());
                if (item != null) {
                    // label the graph with the id of its peer
                    double textx = currentPeer.getSlope()*1;
                    if (textx > 0.7) {
                        textx = 1/currentPeer.getSlope()*0.7 - 0.02;                
                        drawText((textx+0.03)*xValueStep,  
                                0.69*yValueStep, "" + item.getId());
                        // The 8×8 tooltip area sits above the text position, because drawString
                        // places text on its baseline.
                        addToolTip(calc_x((textx+0.03)*xValueStep), calc_y(0.69*yValueStep)-8, 8, 8, guid, "");
                    } else {
                        textx = textx - 0.02;
                        drawText(0.995*xValueStep,  
                                (textx)*yValueStep, "" + item.getId());
                        addToolTip(calc_x(0.995*xValueStep), calc_y(textx*yValueStep)-8, 8, 8, guid, "");
                    }
                }
            }
            Enumeration<DoubleHashingScheduler.DoubleHashedJob> jobs = dhs.getJobs().elements();
            while (jobs.hasMoreElements()) {
                DoubleHashingScheduler.DoubleHashedJob currentJob = jobs.nextElement();
                JobProcess[] currentProcesses = currentJob.processes;              
                for (int i=0; i<currentProcesses.length; i++) {
                    if (currentProcesses[i] != null) {
                        JobProcess proc = currentProcesses[i];
                        PeerComboItem item = comboItems.get(proc.getWorker());

                        if (item != null) {
                            graphics.setColor (item.getColor());
                        }

                        // The return value of h for a guid and these bytes is plotted as the
                        // process's x position.
                        byte[] distr = currentJob.g[i];
                        double x = 0;
                        // The selected process is matched by job id and pid and drawn against
                        // every peer, not only its worker.
                        if (currentProc != null && currentProc.getJobID() == currentProcesses[i].getJob().getId() && currentProc.getPid() == currentProcesses[i].getPid()) {                                                                            
                            // y tracks the lowest graph height over all peers; that peer's x and
                            // colour mark the process below the axis.
                            double y  = Double.MAX_VALUE;
                            double xBestPeer = -1;
                            Color bestColor = Color.BLACK;
                            for (Map.Entry<String, DoubleHashingScheduler.Peer> peerEntry : peers.entrySet()) {         
                                String guid = peerEntry.getKey();
                                DoubleHashingScheduler.Peer currentPeer = peerEntry.getValue();

                                x = dhs.h(guid, distr);                              
                                double tmpY = currentPeer.getSlope()* x;

                                Stroke oldStroke = graphics.getStroke();
                                // A peer without a combo item keeps the colour set last.
                                if (comboItems.get(guid) != null)
                                    graphics.setColor(comboItems.get(guid).getColor());
                                // Dash of 2 for the candidate lines. The previous stroke is
                                // restored right after, so other lines stay solid.
                                graphics.setStroke(new BasicStroke(1,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND,1,new float[]{2},0));

                                drawLine(x*xValueStep, 0,
                                        x*xValueStep, tmpY*yValueStep);                           
                                
                                graphics.setStroke(oldStroke);
                                
                                // Tooltip strip 3 pixels wide, from the graph point down to the
                                // pixel row of the axis.
                                addToolTip(calc_x(x*xValueStep)-1, calc_y(tmpY*yValueStep), 3, 
                                        calc_y(0*yValueStep)-calc_y(tmpY*yValueStep), "job " + currentProcesses[i].getJob().getId() + ", " + "pid " + 
                                        currentProcesses[i].getPid(), "");
                                // Strict less-than keeps the first peer met on a tie, so the peer
                                // map's iteration order decides.
                                if (tmpY < y) {
                                    y = tmpY;
                                    xBestPeer = x;
                                    bestColor = graphics.getColor();
                                }
                            }
                            // Short tick below the axis, from y value -0.03 to -0.005 (about 34 to
                            // 6 virtual units down), at the lowest peer's x. With no peers
                            // xBestPeer stays -1, so the tick is drawn in black left of the
                            // origin.
                            graphics.setColor(bestColor);
                            drawLine(xBestPeer*xValueStep, -0.03*yValueStep,
                            xBestPeer*xValueStep, -0.005*yValueStep);

                        } else {
                            // Other processes are drawn only for their assigned worker, whose peer
                            // supplies the slope.
                            x = dhs.h(currentProcesses[i].getWorker(), distr); 
                            // The worker guid must be a key of peers here, because getSlope is
                            // called on the result directly.
                            double y = peers.get(currentProcesses[i].getWorker()).getSlope()* x;

                            drawLine(x*xValueStep, 0,
                                    x*xValueStep, y*yValueStep);                           
                            addToolTip(calc_x(x*xValueStep)-1, calc_y(y*yValueStep), 3, 
                                    calc_y(0*yValueStep)-calc_y(y*yValueStep), "job " + currentProcesses[i].getJob().getId() + ", " + "pid " + 
                                    currentProcesses[i].getPid(), "");

                        }
                    }
                }
            }
        }
    }
  
    /**
     * Computes the pixel frame from the panel's size and insets, then draws both axes with arrow
     * heads and tick marks in virtual units.
     */
    private void drawCross ()
    {
        Insets insets = getInsets();
        d_x0 = insets.left + 5;
        d_y0 = insets.top + 5;
        // The height leaves LOWERENV_AND_JOB_HEIGHT plus 10 pixels below the x axis; a
        // 600-pixel-high panel without insets gives d_y0 5 and d_y1 540.
        d_x1 = getWidth() - insets.left - insets.right - 10;
        d_y1 = getHeight() - insets.top - insets.bottom - LOWERENV_AND_JOB_HEIGHT-10;
		
        //draw cross
        graphics.setPaint(Color.BLACK);
        drawLine(0, 0, virtual_x+0,0 );// x-Achse
        drawLine(0, 0, 0, virtual_y); //y-Achse
        
        // Arrow heads are two 5-unit strokes at the end of each axis.
        drawLine(virtual_x, 0, virtual_x-5, 5);
        drawLine(virtual_x, 0, virtual_x-5, -5);
        drawLine(0, virtual_y, 5, virtual_y-5);
        drawLine(0, virtual_y, -5, virtual_y-5);
        // Ticks fall at 0, 100, … 900 on x and every 800/7 ≈ 114.3 on y; none is drawn at the axis
        // ends.
        for (int i=0; i < units_x;i++){ //x-Achse labeling
            drawLine(i*virtual_x/units_x, -5, i*virtual_x/units_x,
                    5);
        }
        for (int i=0; i < units_y;i++){ //y-Achse labeling
            
            drawLine(-5, i*virtual_y/units_y, 5,
            i*virtual_y/units_y);
        }
    }
    
	// Utility methods to draw on the panel
	private static int calc_x (double x)
	{
		// Maps virtual x linearly from pixel d_x0 at 0 to d_x0 + d_x1 at virtual_x, truncated to
		// int.
		return (int)((d_x0 + d_x1*x/virtual_x));
	}
	private static int calc_y (double y)
	{
		// Flips y so that virtual 0 is at the bottom (pixel d_y0 + d_y1) and virtual_y is at the
		// top (pixel d_y0). Negative values land in the reserved strip below the axis.
		return (int)((d_y0 + d_y1*(virtual_y-y)/virtual_y));
	}
    public static double revert_x (int x){
        // Inverse of calc_x without the int truncation; the mouse handlers use it to get back to
        // virtual units.
        return ((x-d_x0)/d_x1*virtual_x);
    }
    public static double revert_y (int y){
        // Inverse of calc_y. Before the first paint d_x1 and d_y1 are 0, and the division yields
        // infinity or NaN.
        return (virtual_y-((y-d_y0)/d_y1*virtual_y));
    }
    
	private void drawLine (double x0, double y0, double x1, double y1)
	{	
		graphics.drawLine (calc_x(x0), calc_y(y0),
			calc_x(x1), calc_y(y1));
	}
	private void drawText (double x0, double y0, String text)
	{	
		graphics.drawString (text, calc_x(x0), calc_y(y0));
	}
    /**
     * Draws a 3-pixel-wide, 10-pixel-high marker 40 virtual units below the x axis at x = pos ×
     * 1000, with s under it and a tooltip naming job, pid and worker. A peer whose guid differs
     * from guid only prints a message on stderr; the marker is still drawn.
     */
    public void drawJob (double pos, Color color, int itemid, Peer p, String guid, JobProcess proc, String s) {
        if (!p.getGuid().equals(guid)) {
            System.err.println("worker does not equal guid: " + p.getGuid() + ", " + guid);
        }
        int y = -40;
        int width = 1;
        double x = pos*(virtual_x/units_x*10);

        graphics.setColor (color);
        graphics.fillRect(calc_x(x)-width, calc_y(y),
                             width+2, 10);
        graphics.drawString (s, calc_x(x-2), calc_y(y)+22);
        addToolTip(calc_x(x)-2, calc_y(y), 5, 24, "job id: " + proc.getJob().getId() + ", pid: " + proc.getPid() + ", running on guid: " + p.getGuid() + " (id: " + itemid + ")", "" + itemid);       
    }
    /**
     * Draws y = slope·(x - x0) over the unit square in value units. If the line reaches y 1 before
     * x 1 it stops there; slope 2 ends at (0.5, 1). Otherwise it runs to x 1 at height slope·(1 -
     * x0), and a second segment carries on from the left edge up to x0. With x0 = 0 that segment
     * collapses to the point (0, slope).
     */
    private void drawFunction (double x0, double slope) {
        double xValueStep = virtual_x/units_x *10;
        double yValueStep = virtual_y/units_y *10; 
        if (1/slope+x0 <= 1) {
            drawLine(x0*xValueStep, 0,
                    (1/slope + x0)*xValueStep,
                    1*yValueStep);
        } else { 
            drawLine(x0*xValueStep, 0,
                    1*xValueStep,
                    (slope*(1-x0))*yValueStep);
            
            drawLine(0, (slope*(1-x0))*yValueStep,
                    x0*xValueStep,
                    (slope*x0+slope*(1-x0))*yValueStep);
        }      
    }   
    
    protected void setDHSScheduler (DoubleHashingScheduler dhs) {
        scheduler = dhs;
    }
        
    /**
     * Last id handed out. Ids start at 1 and are not reused, even after a peer disappears.
     */
    private int currentCounter = 0;
    
    /**
     * Rebuilds comboItems from the scheduler's peers, keeping the id of each known guid and giving
     * each new guid the next id; peers no longer present are dropped. If getPeers() returns null,
     * the old items stay and are put back into box. The box is filled in Hashtable order, not by
     * id.
     */
    public void updateCombo (JComboBox box) {
        Hashtable<String, PeerComboItem> oldItems = comboItems; 
        
        if (scheduler.getPeers() != null) {
        
            comboItems = new Hashtable<String, PeerComboItem>();
            Map<String, DoubleHashingScheduler.Peer> peers = scheduler.getPeers();
            for (Map.Entry<String, DoubleHashingScheduler.Peer> entry : peers.entrySet()) {

                String guid = entry.getKey();
                DoubleHashingScheduler.Peer currentPeer = entry.getValue();

                PeerComboItem item = oldItems.get(guid);
                if (item == null) {
                    ++currentCounter;
                    item = new PeerComboItem();
                    item.setPeer(currentPeer);
                    item.setGuid(guid);
                    item.setId(currentCounter);
                }
                // Colour and name come from the id: id 3 gives green and "3 (green)", and id 8
                // gives blue.
                item.setColor(graphColors[(item.getId()-1)%graphColors.length]);
                item.setName("" + item.getId() + " (" +  graphColorNames[(item.getId()-1)%graphColors.length] + ")");
                
                comboItems.put(guid, item);
            }
        }
        
        box.removeAllItems();        
        Enumeration<PeerComboItem> values = comboItems.elements();
        while (values.hasMoreElements()) {
           PeerComboItem item = values.nextElement();
           box.addItem(item);
        }        
    }

    
    /**
     * Fills jobList with one JobItem per non-null process of every job. Each addition copies the
     * list model into a new Vector and sets it back, so the list is rebuilt once per process.
     */
    public void updateJobList (JList jobList) {
        jobList.setListData(new Vector());       
        Enumeration<DoubleHashingScheduler.DoubleHashedJob> jobs = scheduler.getJobs().elements();
        while (jobs.hasMoreElements()) {
            DoubleHashingScheduler.DoubleHashedJob currentJob = jobs.nextElement();
            JobProcess[] currentProcesses = currentJob.processes;
            for (int i=0; i<currentProcesses.length; i++) {
                if (currentProcesses[i] != null) {
                    JobProcess proc = currentProcesses[i];
                    
                  
                    Vector currentJobs = new Vector();
                    for (int j = 0; j < jobList.getModel().getSize(); j++) {
                        currentJobs.add(jobList.getModel().getElementAt(j));
                    }
                    currentJobs.add(new JobItem (proc.getJob().getDescription(), proc.getJob().getId(), proc.getPid()));
                    jobList.setListData(currentJobs);
                    byte[] distr = currentJob.g[i];

                    // Also draws onto the graphics of the last paint: a vertical line at the
                    // worker's x up to virtual height 500, plus a short diagonal from the origin.
                    double x = scheduler.h(proc.getWorker(), distr); 

                    double xValueStep = virtual_x/units_x *10;
                    drawLine(x*xValueStep, 0,
                            x*xValueStep, 500);                 
                    drawLine(0,0, 60, 60);
             
                }
            }
            
        }    
    }    
    
    /**
     * True between a press that grabbed a peer line and the release; mouseDragged and
     * mouseReleased act only while it is set.
     */
    private boolean moving = false;   
    private DoubleHashingScheduler.Peer selectedPeer;
    private double selectedOffset;
    /**
     * Slope at the moment of grabbing. The release uses it to restore the peer, or to show the old
     * weight again after a failure.
     */
    private double oldSlope;
    private String selectedGuid;   
    
    /**
     * Pixel rectangles for tooltips, created lazily by addToolTip and null until the first one is
     * added.
     */
    private ArrayList<ToolTipRegion> toolTips;
    protected JToolTip tooltip;
    
    /**
     * With the left button, finds the peer line nearest the pointer in value units and starts a
     * drag if it is closer than 0.01.
     */
    public void mousePressed(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
            double xClicked = revert_x (e.getX());
            double yClicked = revert_y (e.getY());
            // Store initially targeted peer and offset
            double xValueStep = virtual_x/units_x *10;
            double yValueStep = virtual_y/units_y *10; 
            // Values are converted to value units so that distances compare with the 0.01
            // threshold.
            xClicked = xClicked/xValueStep;
            yClicked = yClicked/yValueStep;
            selectedPeer = null;
            double assistDist = 0;
            Map<String, DoubleHashingScheduler.Peer> peers = scheduler.getPeers();
            for (Map.Entry<String, DoubleHashingScheduler.Peer> entry : peers.entrySet()) {
                String guid = entry.getKey();
                DoubleHashingScheduler.Peer currentPeer = entry.getValue();
                // xOffset stays 0, so every line is taken to pass through the origin.
                double xOffset = 0;
                
                // Positive slopes below 10^6 use the perpendicular distance. Negative or steeper
                // slopes use the horizontal distance to the y axis and are accepted only within
                // 0.01.
                if (1/currentPeer.getSlope() > 0.000001) {
                    // distance from the clicked point to the peer's graph
                    double slope = currentPeer.getSlope();
                    // The perpendicular through the click has slope -1/slope and intercept span; x
                    // is where it meets the peer's line, and tmp is the distance from there to the
                    // click. Slope 1 with a click at (0.5, 0.51) gives span 1.01, x 0.505 and a
                    // distance of ≈ 0.0071, which is under 0.01.
                    double assistSlope = -1/slope;
                    double span = (yClicked - assistSlope*xClicked);
                    double x = (span+xOffset*slope)/(slope-assistSlope);
                                   
                    double tmp = Math.sqrt(Math.pow (x-xClicked, 2)+Math.pow((assistSlope*x+span-yClicked), 2));
                   
                    if (selectedPeer == null || tmp < assistDist)
                    {
                        assistDist = tmp;
                        oldSlope = currentPeer.getSlope();
                        selectedPeer = currentPeer;
                        selectedOffset = xOffset;
                        selectedGuid = guid;
                        
                    }
                } else {
                    double tmp = Math.abs(xOffset- xClicked);
                    if (tmp < 0.01 && (selectedPeer == null || tmp < assistDist)) {
                        assistDist = tmp;
                        oldSlope = currentPeer.getSlope();
                        selectedPeer = currentPeer;
                        selectedOffset = 0;
                        selectedGuid = guid;
                    }
                }                
            }
            // The 0.01 limit is checked again here because the loop keeps the nearest line even
            // when it is farther away.
            if (selectedPeer != null && assistDist < 0.01)
            {                
                moving = true;
                
                PeerComboItem item = comboItems.get(selectedGuid);
                
                // Selecting the combo item keeps the combo in step with the grabbed line.
                graphSelection.setSelectedItem (item);              
            }
        }
    }
    
    /**
     * Shows the tooltip for the region under the pointer. When regions overlap, the last match in
     * the list wins, because each match overwrites the text.
     */
    public void mouseMoved(MouseEvent e) {
        if (toolTips == null) {
            return;
        }
 	boolean bShowing = false;
        
        int x = e.getX();
        int y = e.getY();
        
        for(ToolTipRegion jtr : toolTips)
        {
            // Regions are half-open: the right and bottom edges are outside.
            if (x >= jtr.x && x < jtr.x + jtr.width && y >= jtr.y && y < jtr.y + jtr.height)
            {
        	tooltip.setTipText (jtr.text);
                // The tooltip is centred 22 pixels below the pointer and clamped to the left and
                // right edges. If it would overflow the bottom it moves up 48 pixels, to 26 above
                // the pointer.
                int tipX = x - tooltip.getWidth ()/2;
                int tipY = y + 22;
                if (tipX < 0) tipX = 0;
                if (tipX + tooltip.getWidth()  > getWidth()) tipX = getWidth() - tooltip.getWidth();
                if (tipY < 0) tipY = 0;
                if (tipY + tooltip.getHeight() > getHeight()) tipY = tipY - 48;
                tooltip.setVisible (true);
                tooltip.setLocation (tipX, tipY);
                bShowing = true;
            }
        }
        if (!bShowing)
            tooltip.setVisible (false);
    }
    
    /**
     * While a line is grabbed, turns the pointer position into a slope from the grab offset and
     * sets the peer's availability to 1/(slope × CPU factor), the same conversion mouseReleased
     * uses. updateUI then repaints.
     */
    @Override    
    public void mouseDragged(MouseEvent e) {
        
        if (moving)
        { 
           
            double x = revert_x (e.getX()); 
            double y = revert_y (e.getY());
            
            double xValueStep = virtual_x/units_x *10;
            double yValueStep = virtual_y/units_y *10; 
        
            x = x/xValueStep;
            y = y/yValueStep;
            
            // A pointer at value (0.5, 0.25) gives slope 0.5 and weight 2; with a CPU factor of 2
            // that is an availability of 1. A pointer left of the y axis or below the x axis gives
            // a slope of 0 or less, and availability 0.
            double d_slope = (y)/(x-selectedOffset);
          
            if(d_slope <= 0 )
            {
                selectedPeer.setCpuAvailability (0);
            } else {
                selectedPeer.setCpuAvailability(1/d_slope/selectedPeer.getCpuFactor());
            }
            updateUI();
        }
    }
    
    /**
     * Ends a drag. The peer first gets back the availability it had at the press, then the
     * scheduler gets the dragged value through workerLoadChanged. Only if that succeeds is the new
     * value applied again, through the combo item's peer.
     */
    public void mouseReleased (MouseEvent e) {
        if (moving) { 
            moving = false;  
            // Inverse of the dragged slope, which is the weight shown in weightInput; the
            // scheduler is handed the availability, the weight divided by the CPU factor.
            double weight = 1/selectedPeer.getSlope();
            selectedPeer.setCpuAvailability(1/oldSlope/selectedPeer.getCpuFactor());
            try {               
                scheduler.workerLoadChanged(selectedGuid, new DynamicParameterContainer(weight/selectedPeer.getCpuFactor()));
                PeerComboItem pi = comboItems.get(selectedGuid);
                if (pi != null)
                    pi.getPeer().setCpuAvailability(weight/pi.getPeer().getCpuFactor());
            } catch (InternalException ie) {
                ie.printStackTrace();
                // On failure the peer keeps its pre-drag availability, and the shown weight
                // reverts to match it.
                weight = 1/oldSlope;
            }
            // The weight field is updated only when the combo still shows the dragged peer.
            if (graphSelection.getSelectedItem() != null && selectedGuid.equals(((PeerComboItem)graphSelection.getSelectedItem()).getGuid())) {
                weightInput.setText(""+weight);
            }
            // Regions are rebuilt with the new or restored geometry before the repaint.
            drawAll(scheduler);
            updateUI(); 
        }        
    }
    
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent arg0) {
    }

    @Override
    public void mouseExited(MouseEvent arg0) {
    }
    
    /**
     * Pixel rectangle, with the text mouseMoved shows while the pointer is inside it.
     */
    public class ToolTipRegion {
        public int x, y, width, height;
        public String text;
        public String id; 

        public ToolTipRegion(int x, int y, int width, int height, String text, String id)
        {
            this.x = x; 
            this.y = y;
            this.width = width;
            this.height = height;
            this.text = text;
            this.id = id;
        }
    }
        
    /**
     * Regions accumulate until removeAllToolTips, which drawAll calls at its start, so regions
     * added by drawJob last until the next drawAll.
     */
    public void addToolTip (int areaX, int areaY, int areaWidth, int areaHeight, String text, String id) {
        if (toolTips==null) {
            toolTips = new ArrayList<ToolTipRegion>();
        }       
        toolTips.add(new ToolTipRegion(areaX, areaY, areaWidth, areaHeight, text,id));
    }
    
    public void removeAllToolTips() {
        if (toolTips != null) {
            toolTips.clear();
        }
    }
    
    public DoubleHashingScheduler getDHSScheduler () {
        return scheduler;        
    }
    
    /**
     * null means no process is highlighted; a change takes effect on the next drawAll.
     */
    public void setCurrentProc (JobItem currentProc) {
        this.currentProc = currentProc;
    }
}
