/*
 * Shows the scheduler listener's view in an AWT window: each worker's queue with its speed and net
 * migration, then the process states of unfinished jobs. Each callback first delegates to the
 * superclass, then updates completedTPs or speeds, then repaints. completedTPs maps a job id
 * string to one Runstate per process index. newJob must come before startProcesses for a job,
 * because startProcesses writes into the array that newJob creates.
 */
package tallaro.supernode.sched.mimic;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import tallaro.IntegrityException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.supernode.sched.Scheduler;

/**
 * a primitive simulation front end, to observe and visualise schedulers' and
 * the scheduler listener's actions
 * 
 */
public class GUISchedulerListener extends MiniSchedulerListener {
	/**
	 * A TreeMap keyed by string, so jobs are painted in string order, for example "10" before "9".
	 */
	final Map<String, Runstate[]> completedTPs = new TreeMap<String, Runstate[]>();
	/**
	 * Each worker starts at 1 on joining, and the value is replaced by workerLoadChanged.
	 */
	final Map<String, Double> speeds = new HashMap<String, Double>();
	Frame frame = new Frame("What's going on");
	GUISLCanvas canvas;

	public GUISchedulerListener() {
		frame.setSize(640, 480);
		// Until setSingletonScheduler runs, painting synchronizes on this listener.
		frame.add(canvas = new GUISLCanvas(this, this));
		frame.setVisible(true);
	}

	@Override
	public void startProcesses(JobProcess[] processes) {
		super.startProcesses(processes);
		for (JobProcess p : processes) {
			// Fails if newJob was not called for this job, or if the pid is not below the job's
			// processor count.
			completedTPs.get("" + p.getJob().getId())[p.getPid()] = Runstate.QUEUED;
		}
		canvas.repaint();
	}

	@Override
	public void migrateProcess(String from, String to, JobProcess p) {
		super.migrateProcess(from, to, p);
		canvas.repaint();
	}

	@Override
	public void setSingletonScheduler(Scheduler s) {
		this.sched = s;
		// From now on, painting holds the scheduler's monitor instead of the listener's.
		canvas.setLock(s);
	}

	@Override
	public void workerJoined(String pid) {
		super.workerJoined(pid);
		speeds.put(pid, 1D);
		canvas.repaint();
	}

	/**
	 * There is no repaint here, so the new speed only shows at the next repaint.
	 */
	public void workerLoadChanged(String pid, double newPower) {
		super.workerLoadChanged(pid);
		speeds.put(pid, newPower);
	}
	
	@Override
	public void workerLeft(String pid) {
		// Marks the leaving worker's processes WAITING again, reading its queue before the
		// superclass call handles the departure.
		for (JobProcess p : jobqueues.get(pid)) {
			completedTPs.get("" + p.getJob().getId())[p.getPid()] = Runstate.WAITING;
		}
		super.workerLeft(pid);
		canvas.repaint();
	}

	@Override
	public void newJob(Job j) {
		super.newJob(j);
		// One state per processor, so a job with 12 processors starts as twelve WAITING entries.
		Runstate l[] = new Runstate[j.getNumberOfProcessors()];
		Arrays.fill(l, Runstate.WAITING);
		completedTPs.put("" + j.getId(), l);
		canvas.repaint();
	}

	@Override
	public JobProcess[] locateJob(Job j) throws IntegrityException {
		return null;
	}

	@Override
	public void processMigrated(JobProcess tp, String newpid) {
		super.processMigrated(tp, newpid);
		canvas.repaint();
	}

	@Override
	public void processFinished(JobProcess tp) {
		super.processFinished(tp);
		completedTPs.get("" + tp.getJob().getId())[tp.getPid()] = Runstate.FINISHED;
		canvas.repaint();
	}

	/**
	 * graphics stuff.
	 * 
	 */
	class GUISLCanvas extends Canvas {
		private static final long serialVersionUID = -666L;

		MiniSchedulerListener msl = null;
		Object lock = "DUMMY";

		public GUISLCanvas(Object lock, MiniSchedulerListener msl) {
			this.lock = lock;
			this.msl = msl;
		}

		public void setLock(Object lock) {
			this.lock = lock;
		}

		@Override
		public void paint(Graphics g) {
			synchronized (lock) {
				g.setFont(new Font("Monospaced", Font.BOLD, 12));
				g.drawString("available CPUs:", 10, 14);
				g.setFont(new Font("Monospaced", Font.PLAIN, 12));
				int height = 28;
				// Each line reads as peer (speed;net migrations): jobId-pid …, with the speed
				// printed to one decimal.
				for (String peer : msl.jobqueues.keySet()) {
					String s = peer
							+ " ("
							+ String.format("%3.1f", speeds
									.get(peer))
							+ ";"
							+ String.format("%+2d", netmigrate.get(peer))
							+ "):";
					for (JobProcess j : msl.jobqueues.get(peer)) {
						s += " " + j.getJob().getId() + "-" + j.getPid();
					}
					g.drawString(s, 10, height);
					height += 14;
				}
				// The job list starts at a fixed y of 240, however many CPU lines were drawn above
				// it.
				height = 240;
				g.setFont(new Font("Monospaced", Font.BOLD, 12));
				g.drawString("Jobs:", 10, height);
				height += 14;
				g.setFont(new Font("Monospaced", Font.PLAIN, 12));
				for (String jobId : completedTPs.keySet()) {
					// don't display finished jobs
					boolean done = true;
					String s = "Job #" + jobId + ": ";
					for (int i = 0; i < completedTPs.get(jobId).length; i++) {
						// The states are concatenated with no separator.
						s += completedTPs.get(jobId)[i].toString();
						if (completedTPs.get(jobId)[i] != Runstate.FINISHED) {
							done = false;
						}
					}
					if (!done) {
						g.drawString(s, 10, height);
						height += 14;
					}
				}
			}
		}
	}
}
