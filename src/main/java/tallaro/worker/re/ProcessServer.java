/*
 * Runs one job process in its own JVM and relays calls between that process and the worker, the
 * supernode and the consumer, all reached through PadRMI proxies. main starts the protocol server
 * and this object and prints three status lines that ProcessServerOutputStream.isOK reads. The
 * object then waits in STATE_WAIT until runProcess starts a new RuntimeEnvironment or
 * migratableObjectArrived accepts one that migrated in. From then on it is in STATE_RUNNING, and
 * the BSP, restart and migration calls are forwarded to that environment. When the process
 * finishes or moves away the state becomes STATE_EXITING, the worker is told, and shutdown
 * unregisters this object and ends the JVM after a delay.
 */
package tallaro.worker.re;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import padmig.iop.MigrationEvent;
import padmig.iop.MigrationListener;
import padmig.iop.Service;

import padrmi.Server;
import padrmi.exception.PpException;

import tallaro.AbortedException;
import tallaro.IntegrityException;
import tallaro.JobProcess;
import tallaro.MigrationInProgressException;
import tallaro.NotConnectedException;
import tallaro.ProcessServerException;
import tallaro.bsp.Message;
import tallaro.service.ProcessServer2Worker;
import tallaro.service.Worker2Consumer;
import tallaro.service.Worker2ProcessServer;
import tallaro.service.Worker2Supernode;
import tallaro.util.DelayedSystemExit;
import tallaro.util.SuperstepMessageListContainer;

public class ProcessServer implements MigrationListener, Worker2ProcessServer, ReServices {
        
        /**
         * Delay handed to DelayedSystemExit before the JVM exits with status 0 at the end of
         * shutdown.
         */
        private static final int SHUTDOWN_TIME = 5;
        
        /**
         * No code here sets STATE_WAIT again after the constructor, and both ways of starting a
         * process require it, so each process server accepts at most one process.
         */
        public static final int STATE_WAIT = 1, STATE_RUNNING = 2, STATE_EXITING = 3;
                        
        /**
         * Set from the tallaro.debug property in main. It decides whether stack traces are
         * printed, and it is passed on to each RuntimeEnvironment.
         */
        public static boolean debug;
        /**
         * Set by migrationExpected(String) and cleared only by runProcess. isMigrationExpected
         * reads it without a lock.
         */
        private volatile boolean migrationExpected;
        private int state;
        private String backupDir;
        private Worker2Supernode supernode;
        private ProcessServer2Worker worker;
        /**
         * Stays null until createMigrationServer runs, and shutdown unregisters PadMig only when
         * it is set.
         */
        private MinPriorityMigServer migServer = null;
        private RuntimeEnvironment re;
        /**
         * Only meaningful while migrationExpected is true. isMigrationExpected returns null
         * otherwise.
         */
        private String migrationTarget;
        
        public static void main(String[] args) {
                try {                        
                        // An absent property, or any value other than "true" in any letter case,
                        // leaves debug off.
                        debug = "true".equalsIgnoreCase(System.getProperty("tallaro.debug"));
                        // Together with the next lines this prints "Creating protocol server: OK",
                        // "Creating process server: OK" and "PORT: n", which
                        // ProcessServerOutputStream.isOK compares word for word, so the text must
                        // stay exactly as it is.
                        System.out.print("Creating protocol server: ");
                        Server.startDefaultServer();
                        System.out.println("OK");
                        System.out.print("Creating process server: ");
                        new ProcessServer();
                        System.out.println("OK");
                        System.out.println("PORT: "+Server.getDefaultServer().getBindPort());
                } catch (Exception e) {
                        System.out.println("FAILURE");
                        System.err.println("ProcessServer failed to start:");
                        e.printStackTrace();
                        // Exit with status 1 comes three seconds after the failure has been
                        // printed.
                        try { Thread.sleep(3000); } catch (InterruptedException e2) {}
                        System.exit(1);
                }
        }
        
        /**
         * Reads the properties tallaro.dir.backup, tallaro.supernode.url and tallaro.worker.url. Each
         * proxy URL is the base URL plus "/" plus the interface's simple name, e.g. "<supernode
         * url>/Worker2Supernode".
         */
        public ProcessServer() throws MalformedURLException {
                
                // If tallaro.dir.backup is absent, new File(null) throws NullPointerException, and
                // main reports that as FAILURE.
                backupDir = new File(System.getProperty("tallaro.dir.backup")).getAbsolutePath();
                
                // An absent URL property turns into a string such as "null/Worker2Supernode",
                // which has no protocol and so raises MalformedURLException.
                URL ps2sn = new URL(System.getProperty("tallaro.supernode.url")+"/"+Worker2Supernode.class.getSimpleName());
                URL ps2w = new URL(System.getProperty("tallaro.worker.url")+"/"+ProcessServer2Worker.class.getSimpleName());                                
                supernode = (Worker2Supernode) Server.getDefaultServer().getProxyFactory().createProxy(ps2sn,Worker2Supernode.class);
                worker = (ProcessServer2Worker) Server.getDefaultServer().getProxyFactory().createProxy(ps2w,ProcessServer2Worker.class);                                
                // Published under the simple interface name, the same name that shutdown removes
                // later.
                Server.getDefaultServer().addObject(Worker2ProcessServer.class.getSimpleName(), this, Worker2ProcessServer.class, null, null);
                
                // WAIT is set only after every proxy and registration above has succeeded.
                this.state = STATE_WAIT;
        }
    
        public void ping() {}
    
        /**
         * Lets a caller tell a live process apart from an idle or exiting server.
         */
        public void pingProcess() throws IntegrityException {
                if (state != STATE_RUNNING) throw new IntegrityException("there is no process running");
        }
    
        /**
         * Whatever happens while unregistering, the finally block always schedules the delayed
         * exit, so a failed shutdown still ends the JVM.
         */
        public void shutdown() {
                try {
                        System.out.print("Unregistering: ");
                        if (migServer != null) { 
                                Server.getDefaultServer().removeObject("PadMig");
                                migServer.removeMigrationListener(this);
                        }
                        Server.getDefaultServer().removeObject(Worker2ProcessServer.class.getSimpleName());
                        Server.stopDefaultServer();
                        System.out.println("OK");
                } catch (Exception e) {
                        System.out.println("FAILURE");
                        if (debug) e.printStackTrace();
                } finally {
                        new DelayedSystemExit(SHUTDOWN_TIME,0).start();
                }                
        }
        
        /**
         * Registering this object as listener is how migration events reach
         * migratableObjectArrived and migratableObjectContinuationFailed. The server is published
         * under the name PadMig as a Service.
         */
        public void createMigrationServer() {
                this.migServer = new MinPriorityMigServer();
                migServer.addMigrationListener(this);
                Server.getDefaultServer().addObject("PadMig", migServer, Service.class, null, null);
        }
        
        /**
         * Synchronized together with migratableObjectArrived, so a local start and an incoming
         * migration cannot both pass the STATE_WAIT check.
         */
        public synchronized void runProcess(JobProcess[] procs, int pid, URL consumer, String mainClass, byte[] serializedArgs) throws MalformedURLException, IntegrityException {
                if (state != STATE_WAIT) throw new IntegrityException("not waiting for incoming process");        
                // Drops any migration request left from before, so the new process does not
                // migrate right away.
                this.migrationExpected = false;		
                this.re = new RuntimeEnvironment(this, procs, pid, debug, consumer, mainClass, serializedArgs);                
                // init runs on the caller's thread. If it throws, the state stays WAIT and no
                // thread is started.
                re.init();
                Thread reThread = new Thread(re);
                reThread.setPriority(Thread.MIN_PRIORITY);
                reThread.start();
                // RUNNING is set only after the thread has started. Calls that come in between
                // still see WAIT and are turned away by the guards below.
                this.state = STATE_RUNNING;
        }
        
        /**
         * Like every forwarding method below, it throws IntegrityException unless a process is
         * running, so re is never touched while it is still null.
         */
        public void migrationCompleted() throws IntegrityException {
                if (state != STATE_RUNNING) throw new IntegrityException("there is no process running");
                re.migrationCompleted();
        }
    
        /**
         * Blocks the caller through three steps in order: cancel the restorer, wait until the
         * cancellation is effective, then wait for the backup copy to be written.
         */
        public void prepareCancelExecution() throws IntegrityException {
                if (state != STATE_RUNNING) throw new IntegrityException("there is no process running");
                re.restorer.cancel();
        	re.restorer.waitUntilCancellationEffective();
        	re.waitUntilBackupCopyWritten();
        }
    
        public void superviseProcessRestart(int pid) throws IntegrityException {
        	if (state != STATE_RUNNING) throw new IntegrityException("there is no process running");
                // deadProcessRestored later reports the same pid back to the restorer.
                re.restorer.addDeadProcess(pid);
        }
        
        public void deadProcessRestored(int pid) throws IntegrityException {
        	if (state != STATE_RUNNING) throw new IntegrityException("there is no process running");
                re.restorer.deadProcessRestored(pid);
        }
    
        public void migrationExpected(String to) throws IntegrityException {
                if (state != STATE_RUNNING) throw new IntegrityException("there is no process running");
        	// The target is written before the volatile flag. A thread that then reads the flag as
        	// true in isMigrationExpected also sees this target.
        	migrationTarget = to;
        	migrationExpected = true;
        }
        
        public void sendMessages(List<Message> messageList, int superstep) throws IntegrityException, MigrationInProgressException {
        	if (state != STATE_RUNNING) throw new IntegrityException("there is no process running");
                re.sendMessages(messageList, superstep);
        }    
        
        public SuperstepMessageListContainer pollMessages(int superstep, int pid) throws PpException, IntegrityException, MigrationInProgressException {
        	if (state != STATE_RUNNING) throw new IntegrityException("there is no process running");
                // The argument order is swapped here: the remote call takes (superstep, pid),
                // while the runtime environment takes (pid, superstep).
                return re.pollMessages(pid, superstep);
        }
    
        public boolean syncUp(int superstep, int pid) throws IntegrityException, MigrationInProgressException {
        	if (state != STATE_RUNNING) throw new IntegrityException("there is no process running");
                return re.syncUp(superstep, pid);
        }
    
        public void syncDown(int superstep, int pid) throws IntegrityException, MigrationInProgressException {
        	if (state != STATE_RUNNING) throw new IntegrityException("there is no process running");
                re.syncDown(superstep, pid);  
        }
        
        /**
         * The two notifications sit in separate try blocks, so failing to reach the consumer does
         * not stop the supernode from being asked to kill the job. The consumer URL comes from the
         * supernode, looked up for the job's consumer peer as taken from procs[0]. Errors are only
         * logged.
         */
        public void jobAborted(AbortedException cause) {                        
                try {
                        Worker2Consumer consumer = (Worker2Consumer) Server.getDefaultServer().getProxyFactory().createProxy(new URL(supernode.getConsumerUrl(re.procs[0].getJob().getConsumerPeer())+"/"+Worker2Consumer.class.getSimpleName()),Worker2Consumer.class);                       
                        consumer.jobAborted(re.procs[0].getJob(), re.pid, cause);
                } catch (Exception e) {
                        System.err.println("error informing user that job aborted");
                        if (debug) e.printStackTrace();
                }
                try {
                        supernode.killJob(re.procs[0].getJob());
                } catch (Exception e) {
                        System.err.println("error informing supernode to kill job");
                        if (debug) e.printStackTrace();
                }
        }
        
        /**
         * Same two steps as jobAborted, but the consumer is told the job died on error and is
         * given the cause.
         */
        public void jobDiedOnError(Throwable cause) {                
                try {
                        Worker2Consumer consumer = (Worker2Consumer) Server.getDefaultServer().getProxyFactory().createProxy(new URL(supernode.getConsumerUrl(re.procs[0].getJob().getConsumerPeer())+"/"+Worker2Consumer.class.getSimpleName()),Worker2Consumer.class);                       
                        consumer.jobDiedOnError(re.procs[0].getJob(), re.pid, cause);
                } catch (Exception e) {
                        System.err.println("error informing user that job died on error");
                        if (debug) e.printStackTrace();
                }
                try {
                        supernode.killJob(re.procs[0].getJob());
                } catch (Exception e) {
                        System.err.println("error informing supernode to kill job");
                        if (debug) e.printStackTrace();
                }
        }
        
        /**
         * The same two notifications as jobDiedOnError, for the job of a process that arrived
         * here while another one runs.
         */
        private void jobDiedOnError(RuntimeEnvironment arrived, Throwable cause) {
                try {
                        Worker2Consumer consumer = (Worker2Consumer) Server.getDefaultServer().getProxyFactory().createProxy(new URL(supernode.getConsumerUrl(arrived.procs[0].getJob().getConsumerPeer())+"/"+Worker2Consumer.class.getSimpleName()),Worker2Consumer.class);
                        consumer.jobDiedOnError(arrived.procs[0].getJob(), arrived.pid, cause);
                } catch (Exception e) {
                        System.err.println("error informing user that job died on error");
                        if (debug) e.printStackTrace();
                }
                try {
                        supernode.killJob(arrived.procs[0].getJob());
                } catch (Exception e) {
                        System.err.println("error informing supernode to kill job");
                        if (debug) e.printStackTrace();
                }
        }
        
        /**
         * Order of steps: the worker is told first (it cleans the job's backups and informs the
         * supernode), then the consumer, then the state changes, and last the worker is asked to
         * shut this server down. Each remote step logs its own failure and goes on.
         */
        public void processFinished() {      
                try {
                        worker.processExited(re.procs[re.pid]);                
                } catch (Exception e) {
                        System.err.println("error informing worker that job finished");
                        if (debug) e.printStackTrace();
                }
                try {
                        Worker2Consumer consumer = (Worker2Consumer) Server.getDefaultServer().getProxyFactory().createProxy(new URL(supernode.getConsumerUrl(re.procs[0].getJob().getConsumerPeer())+"/"+Worker2Consumer.class.getSimpleName()),Worker2Consumer.class);                       
                        consumer.processExited(re.procs[0].getJob(), re.pid);                        
                } catch (Exception e) {
                        System.err.println("error informing user that job finished");
                        if (debug) e.printStackTrace();
                }   
                // Set before readyForShutdown, so that from then on the guarded calls reject BSP
                // traffic while shutdown is under way.
                this.state = STATE_EXITING;
                System.out.println("process exited -> process server ready for shutdown"); 
                try {
                        worker.readyForShutdown(re.procs[re.pid]);
                } catch (Exception e) {
                        System.err.println("error informing worker that process server is ready for shutdown");
                        if (debug) e.printStackTrace();
                }
        }
        
        /**
         * Unlike processFinished, neither the worker nor the consumer hears of an exit here. Only
         * the shutdown request is sent, because the process goes on running elsewhere.
         */
        public void processMigrated() {                
        	this.state = STATE_EXITING;
        	System.out.println("process migrated -> process server ready for shutdown");
        	try {                       
        		worker.readyForShutdown(re.procs[re.pid]);
        	} catch (Exception e) {
                        System.err.println("error informing worker that process server is ready for shutdown");
                        if (debug) e.printStackTrace();
                }
        }	
        
        public String isMigrationExpected() {
                if (migrationExpected) return migrationTarget;
        	else return null;
        }
        
        public String initRemoteNodeForProcess(String destId, JobProcess process, URL consumer)
                throws MalformedURLException, PpException, IntegrityException, NotConnectedException, ProcessServerException {
                // The worker asks the destination worker to prepare for the process, then returns
                // that worker's process server id.
                return worker.prepareRemoteWorkerForProcess(destId, process, consumer);
    	}
        
        public void migrationFailed(JobProcess proc) {
                try {
                        // Only the supernode is told. A failure to reach it is logged and nothing
                        // more is done.
                        supernode.migrationAborted(proc);
                } catch (Exception e) {
                        System.err.println("error informing server that the migration has been aborted (due to an error)");
                        if (debug) e.printStackTrace();
                }
        }
        
        public void superstepCompleted(int superstep, boolean terminate) {                
                // Every superstep except the terminating one tells the worker that this is a point
                // where the process can migrate. The worker may then hand back a target through
                // migrationExpected.
                if (!terminate) try {
                        worker.migrationNowFeasible(re.procs[re.pid]);
                } catch (Exception e) {
                        System.err.println("error informing worker of possible migration point");
                        if (debug) e.printStackTrace();        
                }                
        }
        
        public String getBackupDir() { return backupDir; }
        
        /**
         * This method and the two that follow forward to the worker, which keeps the backup files
         * through its BackupFileManager.
         */
        public void signBackupCopy(String backupName) throws IOException, PpException {
                worker.signBackupCopy(backupName);
        }
        
        public void fetchBackupCopy(String backupName, URL from) throws IOException, ClassNotFoundException, PpException {        
                worker.fetchBackupCopy(backupName,from);
        }
        
        public void deleteOldBackups(String jobPrefix, int finishedStep) throws PpException {
                worker.deleteOldBackups(jobPrefix,finishedStep);
        }
        
        /**
         * Synchronized with runProcess. Arrivals while not in STATE_WAIT are reported as errors of
         * the arriving process's job, and the current process is left untouched.
         */
        public synchronized void migratableObjectArrived(MigrationEvent event) {
                if (state != STATE_WAIT) {
                        jobDiedOnError((RuntimeEnvironment) event.getObject(), new IntegrityException("not waiting for incoming process"));
                        return;		
        	}
                // re is replaced only after the state check, so an arrival that is turned away
                // leaves the current process untouched.
                this.re = (RuntimeEnvironment) event.getObject();                
                if (debug) System.out.println("incoming migration: pid "+re.pid);
                try {
                        // re is assigned before restore, so the jobDiedOnError call below reports
                        // the job that has just arrived. If restore fails, the state stays WAIT.
                        re.restore(this);
                } catch (Exception e) {
                        jobDiedOnError(new Exception("error re-initializing incoming migration",e));
                        return;
                }
                // RUNNING is set before the worker is told, so the process can already take calls.
                // If the report then fails, the job is reported dead but the state stays RUNNING.
                this.state = STATE_RUNNING;
                try {                        
                        // a move is the one migration the migration source must be told about
                        worker.processMigrated(re.procs[re.pid],re.getMigrationType() == RuntimeEnvironment.MIGRATION_MOVE);     
                } catch (Exception e) {
                        jobDiedOnError(new Exception("error informing supernode / migration source of incoming migration",e));
                        return;
                }                
        }
        
        /**
         * Both branches report the job of the failed object as died on error. They differ only in
         * whether the failed object is the current runtime environment.
         */
        public void migratableObjectContinuationFailed(MigrationEvent event) {
        	if (re.equals(event.getObject())) {            
                        System.err.println("execution of pid "+re.pid+" failed to continue");
                        if (debug) event.getError().printStackTrace();                        
                        // Wraps the continuation error as the cause and reports it for the job of
                        // the current process.
                        jobDiedOnError(new Exception("execution of pid "+re.pid+" failed to continue",event.getError()));                	
                } else {
                        System.err.println("execution of a process that should not be there failed to continue");
                        if (debug) event.getError().printStackTrace();
                        // Reported for the job of the event's own object, not for the process
                        // currently running here.
                        jobDiedOnError((RuntimeEnvironment) event.getObject(), new Exception("execution of a process that should not be there failed to continue",event.getError()));                	                       
                }
        }
}
