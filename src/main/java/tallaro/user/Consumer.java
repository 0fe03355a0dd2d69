/*
 * Runs the user side of the job system. It loads a properties file into system properties, starts
 * a PadRMI server that offers this object as both Supernode2Consumer and Worker2Consumer, and
 * binds to a supernode through a SupernodeRegistry. A job enters the waiting table in newJob,
 * moves to the active set once the JobStartedThread for the supernode's jobStarted callback has
 * checked its processes, and ends in the finished set after exit of process 0, abort, error or
 * kill; disposeJob then drops it. The three job collections are guarded by the Consumer's own
 * monitor, and worker callbacks are relayed to the registered listeners under the listener set's
 * own lock.
 */
package tallaro.user;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import padrmi.Server;
import padrmi.URLClassLoaderFactory;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.Job;
import tallaro.JobProcess;
import tallaro.NotConnectedException;
import tallaro.NotEnoughWorkersException;
import tallaro.bsp.BSPMigratableProgram;
import tallaro.bsp.BSPProgram;
import tallaro.service.Consumer2Supernode;
import tallaro.service.Consumer2Worker;
import tallaro.service.Supernode2Consumer;
import tallaro.service.Worker2Consumer;
import tallaro.supernode.sched.RequirementsContainer;
import tallaro.util.GuidGenerator;

public class Consumer implements
		Supernode2Consumer, Worker2Consumer {

	/**
	 * Set from the tallaro.debug property in the constructor; when true, caught exceptions here,
	 * in ConsumerEventListenerImpl and in JobCreator1 print their stack traces.
	 */
	public static boolean debug;

        /**
         * Phase markers for JobStartedThread: the catch block reads them to decide which creator
         * threads to cancel and join, and STATUS_NEW_JOB_OK means no phase's threads need
         * handling.
         */
        private static final int STATUS_NEW_JOB_OK = 0;
        private static final int STATUS_NEW_JOB_STEP_1 = 1;
        private static final int STATUS_NEW_JOB_STEP_2 = 2;
        private static final int STATUS_NEW_JOB_STEP_3 = 3;

	/**
	 * Guarded by its own monitor rather than the Consumer's, so relaying an event never holds the
	 * lock that protects the job collections.
	 */
	private HashSet<ConsumerEventListener> eventListeners;

	/**
	 * Jobs whose processes have passed the checks in JobStartedThread, or that updateJobList
	 * copied from the supernode.
	 */
	private HashSet<Job> active;

	private HashSet<Job> finished;

	/**
	 * Holds, for each job the supernode has created but that has not started, the migratable flag,
	 * main class and serialized arguments that phase three needs; a Hashtable, so the unlocked get
	 * calls in JobStartedThread are still synchronized.
	 */
	private Hashtable<Job, JobMetaData> waiting;

	private SupernodeRegistry supernodeRegistry;

        /**
         * Handles one jobStarted callback on its own thread, so the remote call returns at once
         * while the three creator phases run.
         */
        private class JobStartedThread extends Thread {

            private Consumer parent = null;
            /**
             * Starts as the supernode's array, which is used only to find the job; it is then
             * replaced by a fresh list from the supernode, and phases one and two may swap in
             * processes that point at other workers.
             */
            private JobProcess[] processes = null;

            public JobStartedThread( Consumer parent, JobProcess[] processes ) {
                super();
                this.parent    = parent;
                this.processes = processes;
            }

            @Override
            public void run() {

                int status = Consumer.STATUS_NEW_JOB_OK;
                // Needs a non-empty array; every process of the array belongs to the same job.
                Job job = this.processes[0].getJob();

                /* built-in barrier */
                JobMetaData meta = Consumer.this.waiting.get( job );
                // The supernode may call jobStarted before newJob has stored the metadata. newJob
                // stores it only after the remote call returns. This polls once a second with no
                // timeout until an entry appears, or ends when the job was killed while waiting.
                while( meta == null ) {
                    synchronized( Consumer.this ) {
                        if( Consumer.this.finished.contains( job ) ) return;
                    }
                    try {
                        Thread.sleep( 1000 );
                    } catch( InterruptedException ie ) {}
                    meta = Consumer.this.waiting.get( job );
                }

                try {

                    try {
                        // The process list is fetched again rather than trusting the array passed
                        // to jobStarted; any failure kills the job on the supernode before
                        // reporting.
                        this.processes = Consumer.this.supernodeRegistry.getSupernode().getWorkersAttachedToJob( job );
                    } catch( Exception e ) {
                        try { Consumer.this.supernodeRegistry.getSupernode().killJob( job ); } catch( Exception ee ) {}
                        throw new IntegrityException( "error retrieving the workers attached to newly generated job" , e );
                    }

                    if( this.processes.length != job.getNumberOfProcessors() ) {
                        try { Consumer.this.supernodeRegistry.getSupernode().killJob( job ); } catch( Exception e ) {}
                        throw new IntegrityException( "number of returned processes does not match number of requested processes -> aborting" );
                    }

                    // Sorts the processes using their own ordering; the check below then only
                    // tests the two ends, e.g. for 4 processors the first pid must be 0 and the
                    // last 3.
                    Arrays.sort( this.processes );

                    if( this.processes[ 0 ].getPid() != 0 || this.processes[ job.getNumberOfProcessors() - 1 ].getPid() != ( job.getNumberOfProcessors() - 1 ) ) {
                        try { Consumer.this.supernodeRegistry.getSupernode().killJob( job ); } catch( Exception e ) {}
                        throw new IntegrityException( "inconsistence in PIDs of job " + job.toString() + " -> aborting" );
                    }

                    // The job changes collections only after all checks pass, so a failed check
                    // leaves it in waiting until the outer catch moves it to finished.
                    synchronized( Consumer.this ) {
                        Consumer.this.waiting.remove( job );
                        Consumer.this.active.add( job );
                    }

                    synchronized( Consumer.this.eventListeners ) {
                        for( Iterator<ConsumerEventListener> i = Consumer.this.eventListeners.iterator(); i.hasNext(); ) {
                            ConsumerEventListener l = i.next();
                            l.jobListChanged();
                        }
                    }
                
                    // Allocated before the try so the catch block can still reach the threads of
                    // whichever phase failed.
                    JobCreator1[] threadC1 = new JobCreator1[ this.processes.length ];
                    JobCreator2[] threadC2 = new JobCreator2[ this.processes.length ];
                    JobCreator3[] threadC3 = new JobCreator3[ this.processes.length ];

                    try {

                        // component codebase URL
                        URL u = new URL( Server.getDefaultServer().getURL() + "/" );

                        // prepare arrays for multi-threaded operations
                        Consumer2Worker[] workerNodes = new Consumer2Worker[ this.processes.length ];

                        // check if all workers are alive
                        for( int i = 0; i < threadC1.length; i ++ ) {
                            threadC1[ i ] = new JobCreator1( this.parent, this.processes[ i ] );
                        }
                        // Set after construction but before start, so from here on a failure
                        // cancels and joins the phase-one threads.
                        status = Consumer.STATUS_NEW_JOB_STEP_1;
                        for( int i = 0; i < threadC1.length; i ++ ) {
                            threadC1[ i ].start();
                        }
                        // Joins in pid order; waitUntilFinished rethrows a thread's failure, which
                        // jumps to the catch while status still marks phase one, and a successful
                        // thread may return a process moved to a replacement worker.
                        for( int i = 0; i < threadC1.length; i ++ ) {
                            threadC1[ i ].waitUntilFinished();
                            this.processes[ i ]  = threadC1[ i ].getProcess();
                            workerNodes[ i ] = threadC1[ i ].getPeer();
                        }

                        // Reset between phases so an error while building the next phase's threads
                        // finds nothing to cancel.
                        status = Consumer.STATUS_NEW_JOB_OK;
                        for( int i = 0; i < threadC2.length; i ++ ) {
                            threadC2[ i ] = new JobCreator2( this.parent, this.processes[ i ], workerNodes[ i ] , u );
                        }
                        status = Consumer.STATUS_NEW_JOB_STEP_2;
                        for( int i = 0; i < threadC2.length; i ++ ) {
                            threadC2[ i ].start();
                        }
                        for( int i = 0; i < threadC2.length; i ++ ) {
                            threadC2[ i ].waitUntilFinished();
                            this.processes[ i ]  = threadC2[ i ].getProcess();
                            workerNodes[ i ] = threadC2[ i ].getPeer();
                        }

                        status = Consumer.STATUS_NEW_JOB_OK;
                        for( int i = 0; i < threadC3.length; i ++ ) {
                            // Unlike the earlier phases, each phase-three thread receives the
                            // whole process array plus its own index, together with the metadata
                            // stored by newJob.
                            threadC3[ i ] = new JobCreator3( this.parent, this.processes, i , workerNodes[ i ] , u, meta.migratable, meta.mainClass, meta.serializedArgs );
                        }
                        status = Consumer.STATUS_NEW_JOB_STEP_3;
                        for( int i = 0; i < threadC3.length; i ++ ) {
                            threadC3[ i ].start();
                        }
                        for( int i = 0; i < threadC3.length; i ++ ) {
                            threadC3[ i ].waitUntilFinished();
                        }
                        status = Consumer.STATUS_NEW_JOB_OK;

                    } catch( Throwable t ) {

                        switch( status ) {
                            case Consumer.STATUS_NEW_JOB_OK: break;
                            case Consumer.STATUS_NEW_JOB_STEP_1: {
                                for( int i = 0; i < threadC1.length; i ++ ) {
                                    threadC1[ i ].cancelOperation();
                                }
                                for( int i = 0; i < threadC1.length; i ++ ) {
                                    try {
                                        threadC1[ i ].waitUntilFinished();
                                    } catch( Exception e ) {}
                                }
                                break;
                            }
                            case Consumer.STATUS_NEW_JOB_STEP_2: {
                                for( int i = 0; i < threadC2.length; i ++ ) {
                                    threadC2[ i ].cancelOperation();
                                }
                                for( int i = 0; i < threadC2.length; i ++ ) {
                                    try {
                                        threadC2[ i ].waitUntilFinished();
                                    } catch( Exception e ) {}
                                }
                                break;
                            }
                            // Phase-three threads get no cancel call here; the catch only waits
                            // for each one to end and ignores their failures.
                            case Consumer.STATUS_NEW_JOB_STEP_3: {
                                for( int i = 0; i < threadC3.length; i ++ ) {
                                    try {
                                        threadC3[ i ].waitUntilFinished();
                                    } catch( Throwable tt ) {}
                                }
                                break;
                            }
                        }

                        // After the threads are settled the job is killed on the supernode and the
                        // error is rethrown, so the outer catch records it as finished.
                        try { Consumer.this.supernodeRegistry.getSupernode().killJob( job ); } catch( Exception e ) {
                            if( Consumer.debug ) { e.printStackTrace(); }
                        }
                        throw t;

                    }

                } catch( Throwable t ) {

                    // Reached both by the checks above and by creator failures; the job is removed
                    // from whichever collection holds it, and listeners get pid -1, meaning the
                    // failure belongs to the job as a whole.
                    synchronized( Consumer.this ) {
                        Consumer.this.waiting.remove( job );
                        Consumer.this.active.remove( job );
                        Consumer.this.finished.add( job );
                    }
                    synchronized( Consumer.this.eventListeners ) {
                        for( Iterator<ConsumerEventListener> i = Consumer.this.eventListeners.iterator(); i.hasNext(); ) {
                            ConsumerEventListener l = i.next();
                            l.jobDiedOnError( job , -1 , t );
                        }
                    }

                }

            }

        }

	/**
	 * Order matters: properties must be in place before debug, JXTA and GUID settings are read,
	 * and the server must run before objects are added and before newJob asks for its URL.
	 */
	public Consumer( String propertiesFileName )
			throws IOException, IntegrityException {

		this.eventListeners = new HashSet<ConsumerEventListener>();
		this.active = new HashSet<Job>();
		this.finished = new HashSet<Job>();
		this.waiting = new Hashtable<Job, JobMetaData>();

		// Standard Java system property naming a package prefix where URL looks up protocol
		// handlers, so URLs built from PadRMI server addresses can be opened.
		System.setProperty("java.protocol.handler.pkgs", "padrmi");

		// read configuration file
		System.out.print("Loading PUB-Web properties ...");
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(propertiesFileName)) {
			props.load(in);
		}
		// Every entry in the file becomes a system property, replacing existing values.
		// tallaro.debug and the other settings are therefore read only after this loop.
		for (Iterator<Map.Entry<Object, Object>> i = props.entrySet().iterator(); i
				.hasNext();) {
			Map.Entry<Object, Object> en = i.next();
			System.setProperty((String) en.getKey(), (String) en.getValue());
		}
		Consumer.debug = "true".equalsIgnoreCase(System
				.getProperty("tallaro.debug"));
		System.out.println(" done");

		// initialize JXTA framework
		if ("true".equalsIgnoreCase(System
				.getProperty("tallaro.jxta.enabled"))) {
			try {
				ConsumerPeer.getInstance();
			} catch (Exception e) {
				System.err
						.println("error initializing JXTA framework -- either provide correct parameters or disable JXTA in config file");
				e.printStackTrace();
				// The whole JVM exits when JXTA is enabled in the configuration but cannot start.
				System.exit(1);
			}
		}

		// set GUID for PadRMI
		System.setProperty("padrmi.guid", GuidGenerator
				.getGuid(GuidGenerator.PeerType.CONSUMER));
		
		// start PadRMI protocol server and add Consumer as object to it
		System.out.print("Creating PadRMI protocol server ...");
		Server.startDefaultServer();
		// Objects are registered under the simple interface names; JobCreator1 builds worker URLs
		// by the same rule, appending "/" and the interface's simple name.
		Server.getDefaultServer().addObject(
				Supernode2Consumer.class.getSimpleName(), this,
				Supernode2Consumer.class, null, null);
		Server.getDefaultServer().addObject(
				Worker2Consumer.class.getSimpleName(), this,
				Worker2Consumer.class, null, null);
		System.out.println(" done");

		// start to bind to a supernode
		this.supernodeRegistry = new SupernodeRegistry();
		this.supernodeRegistry.start();

		// Runs shutdown when the JVM exits; shutdown can also be called directly before that.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				Consumer.this.shutdown();
			}
		});

	}

	/**
	 * Package-private so JobCreator1 can reach the current supernode; NotConnectedException from
	 * the registry propagates unchanged.
	 */
	Consumer2Supernode getSupernode() throws NotConnectedException {
		return this.supernodeRegistry.getSupernode();
	}

	/**
	 * Unbinds from the supernode first, then removes both server objects and stops the server;
	 * errors there are only logged.
	 */
	public void shutdown() {
		this.supernodeRegistry.shutdown();

		try {
			Server.getDefaultServer().removeObject(
					Worker2Consumer.class.getSimpleName());
			Server.getDefaultServer().removeObject(
					Supernode2Consumer.class.getSimpleName());
			Server.stopDefaultServer();
		} catch (Exception e) {
			System.err.println("error shutting down PadRMI protocol server");
			if (Consumer.debug)
				e.printStackTrace();
		}

	}

	/**
	 * Remote liveness check: returning normally is the whole answer.
	 */
	public void ping() {
	}

	public void printStatusLine(Job job, int pid, String message) {
		synchronized (this.eventListeners) {
			for (Iterator<ConsumerEventListener> i = this.eventListeners
					.iterator(); i.hasNext();) {
				ConsumerEventListener l = i.next();
				l.printStatusLine(job, pid, message);
			}
		}
	}

	public void printToStdErr(Job job, int pid, String message) {
		synchronized (this.eventListeners) {
			for (Iterator<ConsumerEventListener> i = this.eventListeners
					.iterator(); i.hasNext();) {
				ConsumerEventListener l = i.next();
				l.printToStdErr(job, pid, message);
			}
		}
	}

	public void printToStdOut(Job job, int pid, String message) {
		synchronized (this.eventListeners) {
			for (Iterator<ConsumerEventListener> i = this.eventListeners
					.iterator(); i.hasNext();) {
				ConsumerEventListener l = i.next();
				l.printToStdOut(job, pid, message);
			}
		}
	}

	/**
	 * Every process exit is relayed, but only pid 0 ends the job, so for pid 0 listeners see
	 * processExited before jobExited.
	 */
	public void processExited(Job job, int pid) {
		synchronized (this.eventListeners) {
			for (Iterator<ConsumerEventListener> i = this.eventListeners
					.iterator(); i.hasNext();) {
				ConsumerEventListener l = i.next();
				l.processExited(job, pid);
			}
		}
		
		try {
			// the job is done once process 0 has exited
			if (pid == 0) {
				synchronized (this) {
					this.active.remove(job);
					this.finished.add(job);
				}
				synchronized (this.eventListeners) {
					for (Iterator<ConsumerEventListener> i = this.eventListeners
							.iterator(); i.hasNext();) {
						ConsumerEventListener l = i.next();
						l.jobExited(job);
					}
				}
			}
		} catch (Exception e) {
			System.err
					.println("error updating the local copy of the job list table");
			if (debug)
				e.printStackTrace();
		}
	}

	public void processRolledBack(Job job, int pid, int superstep) {
		synchronized (this.eventListeners) {
			for (Iterator<ConsumerEventListener> i = this.eventListeners
					.iterator(); i.hasNext();) {
				ConsumerEventListener l = i.next();
				l.processRolledBack(job, pid, superstep);
			}
		}
	}

	/**
	 * Moves the job from active to finished before relaying, so listeners that reread the job
	 * lists already see it finished.
	 */
	public void jobAborted(Job job, int pid, Throwable cause) {
		synchronized (this) {
			this.active.remove(job);
			this.finished.add(job);
		}
		synchronized (this.eventListeners) {
			for (Iterator<ConsumerEventListener> i = this.eventListeners
					.iterator(); i.hasNext();) {
				ConsumerEventListener l = i.next();
				l.jobAborted(job, pid, cause);
			}
		}
	}

	public void jobDiedOnError(Job job, int pid, Throwable cause) {
		synchronized (this) {
			this.active.remove(job);
			this.finished.add(job);
		}
		synchronized (this.eventListeners) {
			for (Iterator<ConsumerEventListener> i = this.eventListeners
					.iterator(); i.hasNext();) {
				ConsumerEventListener l = i.next();
				l.jobDiedOnError(job, pid, cause);
			}
		}
	}

	public void writeRawData(Job job, int pid, Serializable rawData) {
		synchronized (this.eventListeners) {
			for (Iterator<ConsumerEventListener> i = this.eventListeners
					.iterator(); i.hasNext();) {
				ConsumerEventListener l = i.next();
				l.writeRawData(job, pid, rawData);
			}
		}
	}

	/**
	 * Returns at once; all checking and worker setup happen on the new thread.
	 */
	public void jobStarted(JobProcess[] processes) {
            new JobStartedThread( this, processes).start();
	}

	public void addConsumerEventListener(ConsumerEventListener listener) {
		synchronized (this.eventListeners) {
			this.eventListeners.add(listener);
		}
	}

	public void removeConsumerEventListener(ConsumerEventListener listener) {
		synchronized (this.eventListeners) {
			this.eventListeners.remove(listener);
		}
	}

	/**
	 * Checks the main class and serializes the arguments locally before asking the supernode for a
	 * job, so a bad class or argument fails without creating one; the stored metadata is consumed
	 * later by JobStartedThread.
	 */
	public Job newJob(String name, int numberOfProcessors, String mainClass,
			Serializable args, RequirementsContainer requirements)
			throws ClassNotFoundException, MalformedURLException, PpException,
			IntegrityException, InternalException, NotConnectedException,
			NotEnoughWorkersException {

		// check if main class is there and determine the migratability flag
		boolean migratable = false;
		// The class is loaded from this consumer's own server URL, the same codebase later handed
		// to the workers; a missing class ends newJob with ClassNotFoundException.
		Class<?> mainClassCls = URLClassLoaderFactory.getURLClassLoader(
				new URL(Server.getDefaultServer().getURL() + "/")).loadClass(
				mainClass);
		boolean found = false;
		Class<?>[] implementedIIs = mainClassCls.getInterfaces();
		for (Class<?> ii : implementedIIs) {
			if (BSPProgram.class.equals(ii)) {
				migratable = false;
				found = true;
				break;
			}
		}
		// Checked after BSPProgram, so a class declaring both interfaces is treated as migratable;
		// getInterfaces lists only interfaces the class declares itself, not those of its
		// superclasses.
		for (Class<?> ii : implementedIIs) {
			if (BSPMigratableProgram.class.equals(ii)) {
				migratable = true;
				found = true;
				break;
			}
		}
		if (!found)
			throw new IntegrityException(
					"The main class of the BSP program must either implement the tallaro.bsp.BSPProgram or tallaro.bsp.BSPMigratableProgram interface!");

		// serialize arguments
		byte[] argumentsArray = null;
		// With null args the stored byte array stays null and is passed on as such.
		if (args != null)
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(args);
				oos.close();
				argumentsArray = baos.toByteArray();
			} catch (Exception e) {
				throw new IntegrityException(
						"The program arguments could not be serialized: "
								+ e.getMessage());
			}

		Job job = this.supernodeRegistry.getSupernode().newJob(name,
				numberOfProcessors, requirements);

		// Updated on every job creation with the URL of the supernode currently in use.
		System.setProperty("tallaro.supernode.url", this.supernodeRegistry.getSupernodeURL().toString());

		synchronized (this) {
			this.waiting.put(job, new JobMetaData(migratable, mainClass,
					argumentsArray));
		}

		synchronized (this.eventListeners) {
			for (Iterator<ConsumerEventListener> i = this.eventListeners
					.iterator(); i.hasNext();) {
				ConsumerEventListener l = i.next();
				l.jobListChanged();
			}
		}

		return job;
	}

	/**
	 * Only finished jobs can be dropped; a waiting or active job raises IntegrityException.
	 */
	public synchronized void disposeJob(Job job) throws IntegrityException {
		if (this.finished.contains(job))
			this.finished.remove(job);
		else
			throw new IntegrityException(
					"job not finished (can only dispose finished jobs)");
	}

	/**
	 * The local state changes before the remote kill, so if the supernode call throws, the job is
	 * still marked finished here; a JobStartedThread still polling for this job sees it in
	 * finished and stops.
	 */
	public synchronized void killJob(Job job) throws PpException,
			IntegrityException, InternalException, NotConnectedException {
		if (this.active.contains(job))
			this.active.remove(job);
		else if (this.waiting.containsKey(job)) {
			this.waiting.remove(job);
		} else
			throw new IntegrityException("you cannot kill finished jobs");
		this.finished.add(job);
		this.supernodeRegistry.getSupernode().killJob(job);
	}

	/**
	 * Replaces the active set with the supernode's list and moves every locally active job the
	 * supernode no longer reports to finished, e.g. local {A,B} and remote {B,C} give active {B,C}
	 * and add A to finished; waiting jobs are left alone.
	 */
	public synchronized void updateJobList() throws PpException,
			NotConnectedException {
		// get all active
		HashSet<Job> copy = new HashSet<Job>(this.active);
		this.active.clear();
		this.active.addAll(this.supernodeRegistry.getSupernode()
				.getAllActiveJobs());
		copy.removeAll(this.active);
		this.finished.addAll(copy);
	}

	/**
	 * Returns a new array under the lock, so callers can iterate it while the collections keep
	 * changing.
	 */
	public synchronized Job[] getWaitingJobs() {
		return this.waiting.keySet().toArray(new Job[this.waiting.size()]);
	}

	public synchronized Job[] getActiveJobs() {
		return this.active.toArray(new Job[this.active.size()]);
	}

	public synchronized Job[] getFinishedJobs() {
		return this.finished.toArray(new Job[this.finished.size()]);
	}

}
