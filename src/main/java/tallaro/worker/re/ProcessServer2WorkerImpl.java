/*
 * Worker-side endpoint that process servers call back into. It works on the runningProcs map and
 * the migrationRequests set handed in by its creator, holding each one's monitor while using it.
 * Calls are routed to BackupFileManager, to the current supernode from SupernodeRegistry, or to
 * other workers through Worker2Worker proxies. readyForShutdown removes a process's entry and
 * starts its shutdown thread, and migrationNowFeasible gives one pending migration request to the
 * process server that has just finished a superstep.
 */
package tallaro.worker.re;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import padrmi.Server;
import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.JobProcess;
import tallaro.NotConnectedException;
import tallaro.ProcessServerException;
import tallaro.service.ProcessServer2Worker;
import tallaro.service.Worker2Worker;
import tallaro.worker.BackupFileManager;
import tallaro.worker.SupernodeRegistry;
import tallaro.worker.Worker;

public class ProcessServer2WorkerImpl implements ProcessServer2Worker {
    
        private BackupFileManager backupFileManager;
        /**
         * Shared with the creating code. Every access in this class holds its monitor.
         */
        private Map<JobProcess,ProcessServerMetaData> runningProcs;
        /**
         * Pending migration targets. Each one is handed to exactly one process server and then
         * removed.
         */
        private Set<String> migrationRequests;
	private SupernodeRegistry supernodeRegistry;
    
    	public ProcessServer2WorkerImpl(Map<JobProcess,ProcessServerMetaData> runningProcs, BackupFileManager backupFileManager, SupernodeRegistry supernodeRegistry, Set<String> migrationRequests) {
                
                this.runningProcs = runningProcs;
                this.backupFileManager = backupFileManager;
                this.supernodeRegistry = supernodeRegistry;
                this.migrationRequests = migrationRequests;
        }	    
    
        public void ping() {}
    
        public void readyForShutdown(JobProcess procToTerminate) throws IntegrityException {                
                ProcessServerMetaData metaData;
                // Removal and start happen under one lock, so a second call for the same process
                // finds no entry and throws instead of starting a second shutdown.
                synchronized (runningProcs) {
                        if ((metaData = runningProcs.remove(procToTerminate)) == null) 
                                throw new IntegrityException("there is no process server for "+procToTerminate.toString());
                        new ProcessServerShutdownThread(metaData).start();        
                }
        }
        
        public void migrationNowFeasible(JobProcess migratable) throws PpException, IntegrityException {                
                ProcessServerMetaData metaData;                
                synchronized (runningProcs) {
                        // The lookup lock is released before migrationRequests is locked, so this
                        // method never holds both monitors at once.
                        if ((metaData = runningProcs.get(migratable)) == null) 
                                throw new IntegrityException("there is no process server for "+migratable.toString());
                }
                synchronized (migrationRequests) {
                        // Which request is taken depends on the set's iteration order. With no
                        // pending request nothing happens.
                        if (!migrationRequests.isEmpty()) {
                                Iterator<String> migrationRequestsIterator = migrationRequests.iterator(); 
    	    	                // The remote call comes before remove. If it throws, the request
    	    	                // stays in the set for a later superstep.
    	    	                metaData.processServer.migrationExpected(migrationRequestsIterator.next());
                                migrationRequestsIterator.remove();
                        }
                }
        }    
    
        public void processExited(JobProcess exitedProc) { 
                // the job is past its last barrier, so no process of it needs a backup any more
                backupFileManager.cleanBackupFiles(exitedProc.getJob());
                try {
                        // A failure here is only logged. The backups have already been cleaned by
                        // then.
                        supernodeRegistry.getSupernode().processExited(exitedProc);
                } catch (Exception e) {
                        System.err.println("error informing server of termination of process "+exitedProc.toString());
                        if (Worker.debug) e.printStackTrace();
                }
        }
        
        public void processMigrated(JobProcess proc, boolean proactive) 
                throws MalformedURLException, PpException, IntegrityException, InternalException, NotConnectedException {

                // proactive is true for a move, as ProcessServer.migratableObjectArrived passes
                // it. The supernode is told that the destination was reached, and the source
                // worker, named by proc.getWorker(), gets migrationCompleted.
                if (proactive) {
                        String sourceId = proc.getWorker();                                                                                                                      
                        supernodeRegistry.getSupernode().migrationDestinationReached(proc);                
                        Worker2Worker source2w = (Worker2Worker) Server.getDefaultServer().getProxyFactory().createProxy(new URL(supernodeRegistry.getSupernode().getWorkerUrl(sourceId)+"/"+Worker2Worker.class.getSimpleName()),Worker2Worker.class);                
                        source2w.migrationCompleted(proc);
                }
                // Runs for every arrival, whether proactive or not.
                supernodeRegistry.updateComputationPower();                
        }
        
        public String prepareRemoteWorkerForProcess(String destId, JobProcess process, URL consumer) 
                throws MalformedURLException, PpException, IntegrityException, NotConnectedException, ProcessServerException {
                                
                // The destination worker's URL comes from the supernode. It is asked to prepare
                // first, and only then is its process server id fetched and returned.
                Worker2Worker dest2w = (Worker2Worker) Server.getDefaultServer().getProxyFactory().createProxy(new URL(supernodeRegistry.getSupernode().getWorkerUrl(destId)+"/"+Worker2Worker.class.getSimpleName()),Worker2Worker.class);
                dest2w.prepareForProcess(process, consumer);                
                return dest2w.getProcessServerId(process);        
        }
        
        /**
         * The three backup methods that follow forward to BackupFileManager without any further
         * logic.
         */
        public void signBackupCopy(String backupName) throws IOException {
                backupFileManager.signBackupCopy(backupName);
        }
	
        public void fetchBackupCopy(String backupName, URL from) throws IOException, ClassNotFoundException {
                backupFileManager.storeBackupCopy(backupName,from);        	
        }
        
        public void deleteOldBackups(String jobPrefix, int finishedStep) {
                backupFileManager.deleteOldBackups(jobPrefix, finishedStep); 
	}
}
