package tallaro.supernode.sched.dhht.demo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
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
import tallaro.supernode.sched.dhht.DHHTScheduler;
import tallaro.supernode.sched.dhht.LowerEnvelope;
import tallaro.supernode.sched.dhht.Peer;

/**
 * The panel containing the graphical representation.
 * 
 * Shows lower envelope, with all internal information and real-time updating.
 */
public class GraphPanel extends JPanel implements MouseListener, MouseMotionListener {

	private static final long serialVersionUID = 1L;
	
	/** holds all visual representations of peers for graph and combobox */
	public Hashtable<String , PeerComboItem > comboItems = new Hashtable<String, PeerComboItem >();
	
	/* static constants for easier definition */
	// space in between
	private static final int LOWERENV_AND_JOB_HEIGHT = 50;
	/** graphics for this panel */
	private Graphics2D graphics;
	/** real coordinates */
	static double d_x0, d_y0, d_x1, d_y1;
	/** coordinates used for drawing */
	static double virtual_x = 1000, virtual_y = 800;
	/** number of units on virtual axes */
	static int units_x = 10, units_y = 7;
	/** scheduler for which data is collected */
	protected DHHTScheduler scheduler;
	/** graphical components */
	private JComboBox graphSelection; 
	private JTextField weightInput;
	/** possible colors */
	private static final Color[] graphColors = {Color.red,Color.blue,new Color(0,190,0),Color.magenta,new Color(90,90,250),new Color(220,100,0)};
	/**
	 * Must match graphColors in length and order, since both are indexed with graphColors.length.
	 */
	private static final String[] graphColorNames = {"red","blue","green","magenta","lightblue","brown"};


	/**
	 * Draws all relevant graphics for current data.
	 * 
	 * Uses drawCross, drawAll and other low level methods
	 * 
	 * @see drawCross
	 * @see drawAll
	 * 
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		this.graphics = (Graphics2D) g;
		// drawCross must run before anything else is drawn. It sets d_x0..d_y1 from the current
		// panel size, and every calc_x/calc_y call uses them, including the tooltip regions
		// registered in drawAll.
		drawCross();
		
		
		// draw functions for each peer
		if (scheduler != null) {
			drawAll(scheduler.getLowerEnvelope());
		}
	}
	

	
	/**
	 * Draws the functions, jobs and lower envelope marking for the given envelope.
	 * 
	 * @param envelope lower envelope to be drawn
	 * 
	 * @see setDHHTScheduler
	 */
	protected void drawAll(LowerEnvelope envelope) {
		if (envelope==null)
			return;
		
		// tooltips are registered again while drawing
		removeAllToolTips();
		
		// The tooltip list was just emptied. Regions for peer labels and job markers are added
		// again in current pixel coordinates.
		Enumeration enumPeers = envelope.getPeers().elements();
		while (enumPeers.hasMoreElements()) {
			Peer peer = (Peer) enumPeers.nextElement();
		
			PeerComboItem pci = comboItems.get(peer.getGuid());
			// A peer without a combo item is drawn in whatever colour is still set and gets no
			// label and no job markers.
			if (pci != null) {
				graphics.setColor(pci.getColor());
			}

		
			drawFunction(peer.getHashPosition(), peer.getSlope());
			if (pci!=null) {		
				drawText(peer.getHashPosition() * virtual_x + 2, virtual_y - 20, ""+pci.getId());
				// The 12 px square lies above the text position, because drawString places the
				// baseline there.
				addToolTip(GraphPanel.calc_x(peer.getHashPosition() * virtual_x + 2), GraphPanel.calc_y(virtual_y - 20)-12, 12, 12, "id: "+pci.getId()+", guid: "+pci.getGuid(), pci.getGuid());
			}
			// draw jobs, if they are running on that peer
			Enumeration enumProcesses = peer.getProcesses().keys();
			while (pci != null && enumProcesses.hasMoreElements()) {
				String key = (String) enumProcesses.nextElement();
				tallaro.supernode.sched.dhht.Process proc = peer.getProcesses().get(key);
				// place job marker on x axis
				drawJob(proc.getHashPosition(), pci.getColor(), pci.getId(), peer, proc.getJobProcess().getWorker(), proc.getJobProcess(), key);
			}

		}
		

		
		// draw lower env. marking
		for (Map.Entry entry : envelope.getPoints().entrySet()) {
			// Each key is a breakpoint in 0..1. Each bar runs from its key to the right end, so a
			// later key paints over an earlier one and each segment keeps the colour of the peer
			// at its left breakpoint. This needs getPoints() to iterate in ascending key order. A peer
			// without a combo item gets a grey bar.
			double key = (Double) entry.getKey();
			PeerComboItem pci = comboItems.get(((LowerEnvelope.Tuple) entry.getValue()).first.getGuid());
			drawBar(key*GraphPanel.virtual_x, -20, GraphPanel.virtual_x, -30, pci == null ? Color.GRAY : pci.getColor());
			// A black tick 0.003 of the range wide, 3 virtual units, marks each breakpoint.
			drawBar(key*GraphPanel.virtual_x, -20, (key+0.003)*GraphPanel.virtual_x, -30, Color.BLACK);
		}
		// The stretch before the first breakpoint gets the colour of the last breakpoint's peer,
		// because the x range wraps from 1 back to 0.
		if (envelope.getPoints().firstEntry()!=null) {
			PeerComboItem pci = comboItems.get(envelope.getPoints().lastEntry().getValue().first.getGuid());
			drawBar(0, -20, envelope.getPoints().firstEntry().getKey()*GraphPanel.virtual_x, -30, pci == null ? Color.GRAY : pci.getColor());
		}
	}

	/**
	 * Draws coordinate system, using virtual coordinates.
	 * 
	 * Draws virtual borders, and x and y axis.
	 * 
	 * Will be overwritten by function and others..
	 * 
	 * @see paintComponent
	 * 
	 */
	private void drawCross() {
		Insets insets = getInsets();
		// calculate graph area, in real coordinates
		d_x0 = insets.left + 5;
		d_y0 = insets.top + 5;
		// d_x1 is the width of the graph area, not its right edge, with a 5 px margin on each
		// side. A 1010 px panel without insets gives d_x0 = 5, d_x1 = 1000.
		d_x1 = getWidth() - insets.left - insets.right - 10; //lower border minus upper ...
		// Leaves 60 px below the x axis for the envelope bars and job markers, which sit at
		// negative virtual y.
		d_y1 = getHeight() - insets.top - insets.bottom - 60; //extra pixels for box below

		graphics.setPaint(Color.BLACK);

		// draw cross
		drawLine(0,0,virtual_x, 0); // x
		drawLine(0,0,0, virtual_y); // y

		// draw arrow heads
		drawLine(virtual_x, 0, virtual_x - 5, 5);
		drawLine(virtual_x, 0, virtual_x - 5, -5);

		drawLine(0, virtual_y, 5, virtual_y - 5);
		drawLine(0, virtual_y, -5, virtual_y - 5);

		
		// draw ticks on axes
		for (int i=0; i < units_x; i++) {
			// Ticks run from 0 to units_x - 1, so none lands on the arrow head.
			drawLine(i*virtual_x/units_x, -5, i*virtual_x/units_x, 5);
		}
		for (int i=0; i < units_y; i++) {
			drawLine(-5, i*virtual_y/units_y, 5, i*virtual_y/units_y);
		}
	}

	
	/**
	 * Calculates real coordinates from virtual ones.
	 * 
	 * @param x	x coordiante to transform
	 * @return	real x coordinate to paint or use for something else to paint
	 * @see drawLine
	 * 
	 */
	private static int calc_x(double x) {
		// Maps 0..virtual_x onto d_x0..d_x0+d_x1. With d_x0 = 5 and d_x1 = 1000, x = 500 gives
		// pixel 505. The fields are static, so all panels share the size of the one painted last.
		return (int) ((x/virtual_x)*(d_x1)+d_x0);
	}

	/**
	 * Calculates real coordinates from virtual ones.
	 * 
	 * @param y	y coordiante to transform
	 * @return real y coordinate to paint or use for something else to paint
	 * @see drawLine
	 * 
	 */
	private static int calc_y(double y) {
		// The y axis is flipped: virtual 0 is the bottom of the graph area and virtual_y its top.
		// With d_y0 = 5 and d_y1 = 800, y = 0 gives 805, y = 800 gives 5, and y = -20 gives 825,
		// in the strip below the axis.
		return (int) (((virtual_y-y)/virtual_y)*(d_y1)+d_y0);
	}


	/**
	 * Calculates virtual x from real coordinates.
	 * 
	 *  Used for finding out, which point lies under the mouse cursor.
	 * 
	 * @param x real x coordinate
	 * @return virtual coordinate according to current panel size
	 */
	public static double revert_x(int x) {
		// Inverse of calc_x without the int truncation, so a round trip can differ by one pixel.
		// Before the first paint d_x1 is 0 and the result is infinite or NaN.
		return (x-d_x0)/d_x1*virtual_x;
	}
	/**
	 * Calculates virtual y from real coordinates.
	 * 
	 *  Used for finding out, which point lies under the mouse cursor.
	 * 
	 * @param y real y coordinate
	 * @return virtual coordinate according to current panel size
	 */
	public static double revert_y(int y) {
		return virtual_y-((y-d_y0)/d_y1)*virtual_y;
	}


	/**
	 * Shortcut for drawing a bar with desired color.
	 * 
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 */
	private void drawBar(double x0, double y0, double x1, double y1, Color c) {
		graphics.setColor(c);
		graphics.fillRect(calc_x(x0), calc_y(y0), calc_x(x1)-calc_x(x0), calc_y(y1)-calc_y(y0));
	}

	/**
	 * Shortcut for drawing a line between two points.
	 * 
	 * Uses calc_x to transform virtual coordinates to real ones.
	 * 
	 * @param x0 starting pos x
	 * @param y0 starting pos y
	 * @param x1 end pos x
	 * @param y1 end pos y
	 * @see calc_x
	 * @see calc_y
	 * 
	 */
	private void drawLine(double x0, double y0, double x1, double y1) {
		graphics.drawLine(calc_x(x0),calc_y(y0),calc_x(x1), calc_y(y1));
	}

	/**
	 * Shortcut for drawing strings.
	 * 
	 * @param x		virtual x position
	 * @param y		virtual y position
	 * @param text	the text to be drawn. will be drawn 'left aligned'
	 * 
	 */
	private void drawText(double x, double y, String text) {
		graphics.drawString(text, calc_x(x), calc_y(y));
	}

	/**
	 * Draws a job on the x axis, according to peer assignment.
	 * @param x			x coordinate for closer specification
	 * @param color		color for this peer
	 * @param id		id for this peer
	 * @param peer		reference to this peer for meta info
	 * @param worker	worker of this job
	 * @param proc		reference to this job process for meta info
	 * @param label		label drawn below the job marker
	 */
	public void drawJob(double x, Color color, int id, Peer peer, String worker, JobProcess proc, String label) {

		int y=-40;
		// Same scale as drawFunction: a hash position of 0.25 lands at virtual x 250.
		double x_new = x*(virtual_x/units_x)*10;
		graphics.setColor(color);
		// The marker is 3 px wide, centred on x, and reaches 10 px down from virtual y -40.
		graphics.fillRect(calc_x(x_new)-1, calc_y(y), 3, 10);
		graphics.drawString(label, calc_x(x_new-2), calc_y(y)+22);
		// The region covers the marker and the label drawn 22 px below it.
		addToolTip(calc_x(x_new)-2, calc_y(y)+0, 5, 20+4, "job id: "+proc.getJob().getId()+", pid: "+proc.getPid()+", running on guid: "+peer.getGuid()+" (id: "+id+")", ""+id);
	}

	/**
	 * Draws a single function.
	 * @param x0 hash position
	 * @param m slope
	 * 
	 */
	private void drawFunction(double x0, double m) {
		// With the defaults xs = 1000, so hash positions 0..1 span the whole x axis. ys is about
		// 1142.9, so a function value of 0.7 reaches the top of the y axis.
		double xs = virtual_x/units_x*10;
		double ys = virtual_y/units_y*10;
		double h0 = x0;
		// hi is where the line starting at (x0, 0) with slope m reaches height 1. For m = 0 it is
		// infinite, so the else branch draws a flat line at b = 0.
		double hi = x0+1/m;
		double b =  (1-x0)*m;
		// Example: x0 = 0.5, m = 4 gives hi = 0.75 and one segment from (0.5, 0) to (0.75, 1).
		if (hi<=1) {
			// graph hits top
			drawLine(h0*xs, 0, hi*xs, ys);
			// connecting line
			drawLine(x0*xs, ys, x0*xs, 0);

		} else {
			// graph hits right
			drawLine(h0*xs,0,xs, b*ys);
			// Past x = 1 the line wraps and continues from the left edge at height b up to x0,
			// where it reaches m*x0 + b = m. Example: x0 = 0.8, m = 2 gives b = 0.4 and a segment
			// from (0, 0.4) to (0.8, 2).
			drawLine(0,b*ys,x0*xs,ys*(m*x0+b));
			// connecting line
			drawLine(x0*xs, (m*x0+b)*ys,x0*xs, 0);

		}
	}

	
	protected void setDHHTScheduler(DHHTScheduler scheduler) {
		this.scheduler = scheduler;
	}
	
	/** ids for peers, for easy changing colors */
	private int currentCounter = 0;
	
	/**
	 * Called when scheduler informs about changes, using a PeerChangeListener.
	 * @param cb combo box to be updated
	 * 
	 * @see Peer
	 */
	public void updateCombo(JComboBox cb) {
		Enumeration elements;
		
		// remember last old items
		Hashtable oldComboItems = comboItems;
		
		// update list of combo items
		if (scheduler.getLowerEnvelope().getPeers() != null) {
		
		// start a new table of combo items
		comboItems = new Hashtable<String, PeerComboItem>();
		
		// scan through current entries and make new combotems items
		Map.Entry<String, Peer> entry;
		PeerComboItem pci;
		for (Iterator<Map.Entry<String, Peer>> it = scheduler.getLowerEnvelope().getPeers().entrySet().iterator(); it.hasNext();) {
			entry = it.next();
			String key = entry.getKey();
			Peer peer = entry.getValue();
			
			// Items are reused by guid, so a peer keeps its id and colour across updates.
			pci = (PeerComboItem) oldComboItems.get(key);
			// New peers take the next counter value. The counter only grows, so ids of removed
			// peers are never handed out again.
			if (pci==null) {
				// this is a new element, since it does not exist 
				currentCounter++;
				System.out.println("new item: "+currentCounter);
				pci = new PeerComboItem();
				pci.setPeer(peer);
				pci.setGuid(key);
				pci.setId(currentCounter);

			}
			// update color
			pci.setColor(graphColors[((pci.getId()-1) % graphColors.length)]); 
			// Colours cycle by id: ids 1 to 6 get the six colours, and id 7 is red again.
			pci.setName(""+pci.getId()+" ("+graphColorNames[((pci.getId()-1) % graphColors.length)]+")");
			comboItems.put(key, pci);
		}
		}
		
		// The box is refilled even when getPeers() returned null, in which case the previous items
		// stay. Hashtable enumeration order is unspecified, so items are not sorted by id.
		cb.removeAllItems();
		elements = comboItems.elements();
		while (elements.hasMoreElements()) {
			cb.addItem(elements.nextElement());
		}
		
	}
	
	/**
	 * Updates jobs list, using a JobListener
	 * 
	 * @param jobsPane list box containing jobs
	 * @see JobListener
	 */
	public void updateJobList(JList jobsPane) {
		// Cleared first. Each process then appends one JobItem by copying the model into a new
		// Vector, so the list ends with one entry per JobProcess of every job.
		jobsPane.setListData(new Vector());
		
		Enumeration enumJobs = scheduler.getJobs().elements();

		while (enumJobs.hasMoreElements()) {
			// Each value of getJobs() is an array of processes.
			JobProcess[] procs = (JobProcess[]) enumJobs.nextElement();
		for (int i=0; i<procs.length; i++) {
			JobProcess proc = procs[i];
			
			Vector v = new Vector();
			for (int j=0; j<jobsPane.getModel().getSize(); j++) {
				v.add(jobsPane.getModel().getElementAt(j));
			}
				
			v.add(new JobItem(proc.getJob().getDescription(), proc.getJob().getId(), proc.getPid()));
			jobsPane.setListData(v);
		}
	}
	}
	
	/**
	 * Mouse moved, show tooltips if indeed we are over something.
	 */
	public void mouseMoved(MouseEvent e) {
		// check if there are any tootips
		if (toolTips == null) return;
		
		boolean tipVisible = false;
		
		int mx = e.getX();
		int my = e.getY();
		
		ToolTipRegion r;
		Iterator toolTipIterator = toolTips.iterator();
		while (toolTipIterator.hasNext()) {
			// Every region is checked and a later match overwrites an earlier one's text, so the
			// last registered region under the pointer wins.
			r = (ToolTipRegion) toolTipIterator.next();
			
			// check if mouse in region to display tooltip
			if (mx >= r.x && mx < r.x+r.width) {
				if (my >= r.y && my < r.y+r.height) {
					// mouse is inside region
					tooltip.setTipText(r.text);
					
					// get position for tooltip
					int ttx = mx - tooltip.getWidth()/2;
					// The tip is centred horizontally on the pointer, 22 px below it.
					int tty = my+22;
					
					// check for graph borders
					if (ttx < 0) ttx = 0;
					if (ttx+tooltip.getWidth() > this.getWidth()) {
						ttx = this.getWidth() - tooltip.getWidth();
					}
					if (tty < 0) tty = 0;
					if (tty+tooltip.getHeight() > this.getHeight()) {
						// Near the bottom edge the tip moves to 26 px above the pointer instead of
						// being clamped.
						tty = tty-48;
					}
					
					// shown
					tipVisible = true;
					
					// display tooltip
					tooltip.setVisible(true);
					
					tooltip.setLocation(ttx,tty);
				}
			}
		}
		
		// if there was no visible tooltip, set false
		if (!tipVisible) tooltip.setVisible(false);
	}

	private boolean moving=false;
	
	public GraphPanel(JComboBox cb, JTextField tf) {	
		// remember combobox
		graphSelection = cb;
		weightInput = tf;
		
		// tool tip
		tooltip = new JToolTip();
		tooltip.setVisible(false);
		// This tooltip is a child component positioned by mouseMoved, not by the Swing tooltip
		// manager.
		this.add(tooltip);
		addMouseMotionListener(this);
		addMouseListener(this);
	}
	


	/** used for moving (dragging) graph part */
	private Peer selectedPeer;
	/** used for moving (dragging) graph part */
	private double selectedOffset;
	/** used for moving (dragging) graph part */
	private double selectedWeight;

    /** tooltip */
    private ArrayList<ToolTipRegion> toolTips;
    /** a tooltip */
    protected JToolTip tooltip;
	
	/**
	 * Remembers selected peer when button kept pressed.
	 */
	public void mousePressed(MouseEvent e) {	
			if ( e.getButton() == MouseEvent.BUTTON1 )
			{
				double mouse_x = revert_x(e.getX());
				double mouse_y = revert_y(e.getY());
				double xs = virtual_x/units_x*10;
				double ys = virtual_y/units_y*10;
				
				// translate to graph position
				mouse_x = mouse_x/xs;
				// From here on the values are graph units: x is a hash position in 0..1, y a
				// function value.
				mouse_y = mouse_y/ys;
				
				selectedPeer = null;
				double mindist = 0;
				// find selected peer if there is one
				
				Enumeration peers = scheduler.getLowerEnvelope().getPeers().elements();
				while(peers.hasMoreElements()) {
					Peer p = (Peer) peers.nextElement();
					double x0 = p.getHashPosition();
					// Peers of near-zero weight are compared by horizontal distance to their foot
					// only, and count only within 0.01.
					if (p.getWeight() > 0.000001) {
						// distance to the foot of the perpendicular on the graph
						double dist;
						double m1 = p.getSlope();
						double m2 = -1/p.getSlope();
						double b2 = mouse_y-m2*mouse_x;
						// This is the foot of the perpendicular from the pointer to the line
						// through (x0, 0) with slope m1. The line is treated as unbounded and does
						// not wrap, so the distance can be small beyond the drawn segment.
						double mouse2nd_x = (b2 + x0*m1)/(m1-m2);
						double mouse2nd_y = m2*mouse2nd_x + b2;
						
						dist = Math.sqrt(Math.pow(mouse2nd_x-mouse_x, 2) + Math.pow(mouse2nd_y-mouse_y, 2));
						if (selectedPeer == null || dist < mindist) {
							// there is now the closest peer
							mindist = dist;
							selectedPeer = p;
							selectedOffset = p.getHashPosition();
							// The press-time weight is kept so mouseReleased can restore it.
							selectedWeight =  p.getWeight();
						}
						
					} else {
						// distance in x direction
						double dist = Math.abs(x0-mouse_x);
						if (dist < 0.01 && (selectedPeer == null || dist < mindist)) {
							// p is closest
							mindist = dist;
							selectedPeer = p;
							selectedOffset = p.getHashPosition();
							selectedWeight =  p.getWeight();
						}
					}
				}
				
				// check if mouse clicked close enough to graph
				if (selectedPeer != null && mindist < 0.01) {
					// A drag starts only when the closest graph is within 0.01 graph units, which
					// is 10 virtual units with the defaults.
					moving = true;
					// select in combo box
					PeerComboItem pci = comboItems.get(selectedPeer.getGuid());
					graphSelection.setSelectedItem(pci);
				}
			}
	}

	/**
	 * Changes weight for this peer as calculated according to mouse movement.
	 */
	public void mouseReleased(MouseEvent e) {
		if (moving) {
			moving = false;
			// set new weight
			double draggedWeight = selectedPeer.getWeight();
			// draggedWeight holds the weight left by mouseDragged, not the weight from the press. The
			// peer is set back to its press-time weight here. The dragged value reaches the
			// scheduler only as the load passed to workerLoadChanged, divided by the static CPU
			// power: a dragged weight of 2.0 with power 4 gives 0.5.
			selectedPeer.setWeight(selectedWeight);
			
			// trigger update
			try {
				scheduler.workerLoadChanged(selectedPeer.getGuid(), new DynamicParameterContainer(draggedWeight/selectedPeer.getStaticcpuPower()));
				System.out.println("worker load change "+selectedPeer.getGuid()+", "+draggedWeight);
			} catch (InternalException e1) {
				e1.printStackTrace();
			}
			
			// found this peer in selected combobox
			if (graphSelection.getSelectedItem() != null && selectedPeer.getGuid().equals(((PeerComboItem)graphSelection.getSelectedItem()).getPeer().getGuid())) {
				// this is currently selected peer, so update text field with weight load
				weightInput.setText("" + draggedWeight);
			}

			// tell about graph change
			drawAll(scheduler.getLowerEnvelope());
			updateUI();
		}
	}

	/**
	 * Changes weight for this peer as calculated according to mouse movement.
	 */
	public void mouseDragged(MouseEvent e) {
		if (moving) {
			double mouse_x = revert_x(e.getX());
			double mouse_y = revert_y(e.getY());
			double xs = virtual_x/units_x*10;
			double ys = virtual_y/units_y*10;
			
			// translate to graph position
			mouse_x = mouse_x/xs;
			mouse_y = mouse_y/ys;
			
			// This is the slope of the line from the peer's foot (selectedOffset, 0) to the
			// pointer, and the weight is its reciprocal. Example: foot 0.2 and pointer at (0.6,
			// 0.8) give m = 2 and weight 0.5.
			double m = mouse_y / (mouse_x - selectedOffset);
			// A negative slope sets weight 0: the pointer is left of the foot above the axis, or
			// right of it below. Level with the axis to the right of the foot, m is 0 and the
			// weight becomes infinite.
			if (m < 0) {
				// something wrong
				selectedPeer.setWeight(0);
			} else {		
				// update weight
				double newWeight = 1/m;
				selectedPeer.setWeight(newWeight);
			}
			updateUI();
		}
	}
	
	/**
	 * Holds information about region for tooltip
	 */
	public class ToolTipRegion {
		public int x, y, width,height;
		public String text, id;
		
		public ToolTipRegion(int x,int y,int width,int height, String text, String id) {
			this.x=x;
			this.y=y;
			this.width = width;
			this.height = height;
			this.text = text;
			this.id  = id;
		}
		
	}

	public void mouseClicked(MouseEvent arg0) {
	}

	public void mouseEntered(MouseEvent arg0) {
	}

	public void mouseExited(MouseEvent arg0) {
	}
	
	/**
	 * Adds a tooltip to the graph.
	 * @param l x
	 * @param t y
	 * @param w width
	 * @param h height
	 * @param str text will be displayed when mouse over this region.
	 * @param id 
	 */
	public void addToolTip(int l, int t, int w, int h, String str, String id) {		
		// Created lazily; mouseMoved returns early while toolTips is still null.
		if (toolTips == null) toolTips = new ArrayList<ToolTipRegion>();
		toolTips.add(new ToolTipRegion(l,t,w,h,str,id));
	}
	
	/**
	 * Removes all tooltips from the graph.
	 */
	public void removeAllToolTips() {
		if (toolTips != null) toolTips.clear();
	}

	/**
	 * @return the scheduler
	 */
	public DHHTScheduler getScheduler() {
		return scheduler;
	}

}
