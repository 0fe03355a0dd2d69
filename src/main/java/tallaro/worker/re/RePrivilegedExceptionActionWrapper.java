/*
 * Turns one pending call into the runtime environment into a PrivilegedExceptionAction. A
 * setNextAction method stores an action code and any argument it takes (idx, guid, name or cause).
 * run() then switches on that code and reads the remaining inputs, such as procs, pid, superstep,
 * predecessor, successors, codebase and mainThread, straight from the shared RuntimeEnvironment.
 * Each setter must come before its run(), and an instance holds only one pending action at a time.
 * Arguments from earlier setters stay in their fields until a later setter overwrites them.
 */
package tallaro.worker.re;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

import padrmi.exception.PpException;

import tallaro.IntegrityException;
import tallaro.InternalException;
import tallaro.MigrationExpectedException;
import tallaro.MigrationInProgressException;
import tallaro.NotConnectedException;
import tallaro.ProcessServerException;
import tallaro.ResetInProgressException;

public class RePrivilegedExceptionActionWrapper implements PrivilegedExceptionAction<Object> {

  /**
   * Action codes for run(). The action field starts at 0, which matches none of them, so calling
   * run() before any setter ends in the IntegrityException of the default branch.
   */
  private final static int SEND_MSGS_ACTION = 1;
  private final static int POLL_MSGS_ACTION = 2;
  private final static int SYNC_UP_ACTION = 3;
  private final static int SYNC_DOWN_ACTION = 4;
  private final static int UPDATE_PEER_ACTION = 5;
  private final static int MAIN_ERROR_NOTIFY = 6;
  private final static int GET_RESOURCE_AS_STREAM = 7;
  private final static int GET_HOSTNAME = 8;
  private final static int MIGRATION_INIT_NODE = 9;
  private final static int MIGRATION_FAILED = 10;
  private final static int BACKUP_COPY = 11;
  private final static int BACKUP_DELETE_OLD = 12;
  private final static int BACKUP_SIGN = 13;
  private final static int MAIN_SUPERSTEP_END = 14;
  private final static int MAIN_CHECK_IF_MIGATION_EXPECTED = 15;
  private final static int PING_PROCESS = 16;

  private int action;
  /**
   * Most actions use this as an index into re.procs, but sync-down uses it as a slot index into
   * re.successors.
   */
  private int idx;
  private String guid;
  private RuntimeEnvironment re;
  private String name;
  private Throwable cause;

  public RePrivilegedExceptionActionWrapper(RuntimeEnvironment re) {
    this.re = re;
  }

  public void setNextActionSendMessages(int idx) {
    action = SEND_MSGS_ACTION;
    this.idx = idx;
  }

  public void setNextActionPollMessages(int idx) {
    action = POLL_MSGS_ACTION;
    this.idx = idx;
  }

  public void setNextActionSyncUp() {
    action = SYNC_UP_ACTION;
  }

  public void setNextActionSyncDown(int idx) {
    action = SYNC_DOWN_ACTION;
    this.idx = idx;
  }

  public void setNextActionUpdatePeer(int idx) {
    action = UPDATE_PEER_ACTION;
    this.idx = idx;
  }
  
  public void setNextActionMainThreadErrorNotify(Throwable cause){
    action = MAIN_ERROR_NOTIFY;
    this.cause = cause;
  }

  public void setNextActionGetResourceAsStream(String name) {
    action = GET_RESOURCE_AS_STREAM;
    this.name = name;
  }

  public void setNextActionGetHostname() {
    action = GET_HOSTNAME;
  }
  
  public void setNextActionInitRemoteNodeForProcess(String guid) {
    action = MIGRATION_INIT_NODE;
    this.guid = guid;
  }
  
  public void setNextActionMigrationFailed() {
    action = MIGRATION_FAILED;
  }
  
  public void setNextActionCopyBackup(String name)   {
    action = BACKUP_COPY;
    this.name = name;
  }
  
  public void setNextActionSignBackup(String name)   {
    action = BACKUP_SIGN;
    this.name = name;
  }

  public void setNextActionDeleteOldBackups()   {
    action = BACKUP_DELETE_OLD;
   }
  
  public void setNextActionMainThreadSuperstepEnd()  {
    action = MAIN_SUPERSTEP_END;
  }
  
  public void setNextActionMainThreadCheckIfMigationExpected()  {
    action = MAIN_CHECK_IF_MIGATION_EXPECTED;
  }
  
  public void setNextActionPingProcess(int idx) {
    action = PING_PROCESS;
    this.idx = idx;
  }
  
  /**
   * Void actions return null. Sync-up returns a Boolean, resource lookup an InputStream, host
   * lookup a String, and migration-init and the migration check return whatever mainThread yields.
   * Every checked exception of the called code passes through unchanged.
   */
  public Object run() throws IOException, ClassNotFoundException, PpException, IntegrityException, InternalException, MigrationExpectedException, MigrationInProgressException, NotConnectedException, ProcessServerException, ResetInProgressException {
    switch (action) {
    case SEND_MSGS_ACTION: {
      re.getOrResolvePeer(re.procs[idx].getWorker()).sendMessages(re.procs[idx], re.outgoingMsgs[idx], re.superstep);
      return null;
    }

    case POLL_MSGS_ACTION: {
      return re.getOrResolvePeer(re.procs[idx].getWorker()).pollMessages(re.procs[idx], re.pid, re.superstep);
    }

    case SYNC_UP_ACTION: {
      // Ignores idx and always syncs with the process at re.predecessor, sending this process's
      // pid and the current superstep.
      return new Boolean(re.getOrResolvePeer(re.procs[re.predecessor].getWorker()).syncUp(re.procs[re.predecessor], re.pid, re.superstep));
    }

    case SYNC_DOWN_ACTION: {
      // Two-step lookup: idx picks a successor slot, and that slot's value is the pid of the
      // process that receives syncDown.
      re.getOrResolvePeer(re.procs[re.successors[idx]].getWorker()).syncDown(re.procs[re.successors[idx]], re.pid, re.superstep);
      return null;
    }

    case UPDATE_PEER_ACTION: {
      // Uses resolveOrUpdatePeer, where the send, poll and sync actions use getOrResolvePeer, and
      // returns no peer.
      re.resolveOrUpdatePeer(re.procs[idx].getWorker());
      return null;
    }
    
    case MAIN_ERROR_NOTIFY: {
      re.mainThread.jobDiedOnError(cause);
      return null;
    }
    
    case GET_RESOURCE_AS_STREAM: {
      String s = re.codebase.toString();
      if (!s.endsWith("/")) {
        s += "/";
      }
      s += name;
      return new URL(s).openStream();
    }
    
    case GET_HOSTNAME: {
      return InetAddress.getLocalHost().getCanonicalHostName();
    }
    
    case MIGRATION_INIT_NODE: {
      return re.mainThread.initRemoteNodeForProcess(guid, re.procs[re.pid], re.codebase);
    }
    
    case MIGRATION_FAILED:  {
      re.mainThread.migrationFailed(re.procs[re.pid]);
      return null;
    }
    
    case BACKUP_COPY: {
      re.copyBackup(name);
      return null;
    }
    
    case BACKUP_SIGN: {
      re.mainThread.signBackupCopy(name);
      return null;
    }
      
    case BACKUP_DELETE_OLD: {
      // The prefix is the job id of procs[0] followed by "-", and the superstep argument is two
      // below the current one. At superstep 5, for example, it passes 3.
      re.mainThread.deleteOldBackups(re.procs[0].getJob().getId() + "-", re.superstep - 2);
      return null;
    }
    
    case MAIN_SUPERSTEP_END: {
      // The second argument is always false on this path.
      re.mainThread.superstepCompleted(re.superstep, false);
      return null;
    }
    
    case MAIN_CHECK_IF_MIGATION_EXPECTED: {
      // The result is boxed into the Object that run() returns.
      return re.mainThread.isMigrationExpected();
    }
    
    case PING_PROCESS: {
      // Uses resolveOrUpdatePeer and then pings procs[idx] through the peer it returns.
      re.resolveOrUpdatePeer(re.procs[idx].getWorker()).pingProcess(re.procs[idx]);
      return null;
    }
    
    default: {
      throw new IntegrityException("PrivilegedExceptionActionWrapper: action type " + action + " not supported");
    }
    }
  }
}
