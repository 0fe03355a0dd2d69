/*
 * Adapts consumer events to a UserFrontend by formatting each one as "description[pid]: text" and
 * sending it to the event log, standard output or standard error pane. Events that change a job's
 * state also ask the frontend to refresh its job list, and a PpException from that refresh is only
 * logged. Aborts and crashes add the exception and its whole cause chain to the event log through
 * printCauseToEventLog.
 */
package tallaro.user;

import java.io.Serializable;

import padrmi.exception.PpException;

import tallaro.Job;

public class ConsumerEventListenerImpl implements ConsumerEventListener {
    private static final long serialVersionUID = 1L;
    private UserFrontend ctrlGUI;

    public ConsumerEventListenerImpl(UserFrontend ctrlGUI) {
        this.ctrlGUI = ctrlGUI;
    }

    public void jobAborted(Job job, int pid, Throwable cause) {
        this.ctrlGUI.handleEventLogLine(job, job.getDescription() + "[" + pid
            + "]:" + " aborted");
        printCauseToEventLog(job, cause);
        try {
            this.ctrlGUI.updateJobList();
        } catch (PpException e) {
            System.err.println("error updating the list of jobs");
            if (Consumer.debug) {
                e.printStackTrace();
            }
        }
    }

    public void jobDiedOnError(Job job, int pid, Throwable cause) {
        // pid -1 comes from JobStartedThread and marks a failure of the whole job, so no process
        // index is printed.
        if (pid == -1) {
            this.ctrlGUI.handleEventLogLine(job, job.getDescription()
                + ": crashed");
        } else {
            this.ctrlGUI.handleEventLogLine(job, job.getDescription() + "["
                + pid + "]:" + " crashed");
        }
        printCauseToEventLog(job, cause);
        try {
            this.ctrlGUI.updateJobList();
        } catch (PpException e) {
            System.err.println("error updating the list of jobs");
            if (Consumer.debug) {
                e.printStackTrace();
            }
        }
    }

    public void processExited(Job job, int pid) {
        this.ctrlGUI.handleEventLogLine(job, job.getDescription() + "[" + pid
            + "]:" + " exited");
        try {
            this.ctrlGUI.updateJobList();
        } catch (PpException e) {
            System.err.println("error updating the list of jobs");
            if (Consumer.debug) {
                e.printStackTrace();
            }
        }
    }

    public void processRolledBack(Job job, int pid, int superstep) {
        this.ctrlGUI.handleEventLogLine(job, job.getDescription() + "[" + pid
            + "]:" + " rolled back in superstep " + superstep
            + " (this may lead to redundant output)");
        try {
            this.ctrlGUI.updateJobList();
        } catch (PpException e) {
            System.err.println("error updating the list of jobs");
            if (Consumer.debug) {
                e.printStackTrace();
            }
        }
    }

    public void jobExited(Job job) {
        this.ctrlGUI.handleEventLogLine(job, job.getDescription() + ": exited");
        try {
            this.ctrlGUI.updateJobList();
        } catch (PpException e) {
            System.err.println("error updating the list of jobs");
            if (Consumer.debug) {
                e.printStackTrace();
            }
        }
    }

    public void printStatusLine(Job job, int pid, String message) {
        this.ctrlGUI.handleEventLogLine(job, job.getDescription() + "[" + pid
            + "]: " + message);
    }

    public void printToStdOut(Job job, int pid, String message) {
        this.ctrlGUI.handleStdOutLine(job, job.getDescription() + "[" + pid
            + "]: " + message);
    }

    public void printToStdErr(Job job, int pid, String message) {
        this.ctrlGUI.handleStdErrLine(job, job.getDescription() + "[" + pid
            + "]: " + message);
    }
    
    /**
     * Raw data is shown in the standard output pane as the result of its toString.
     */
    public void writeRawData( Job job, int pid, Serializable rawData ) {
    	this.ctrlGUI.handleStdOutLine(job, job.getDescription() + "[" + pid
                + "]: raw data received: " + rawData.toString() );
    }
    
    /**
     * Unlike the other refresh calls, this one catches any Exception, not just PpException.
     */
    public void jobListChanged() {
        try {
            this.ctrlGUI.updateJobList();
        } catch( Exception e ) {
            System.err.println( "error updating the job lists" );
            if( Consumer.debug ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a log line per exception and stack frame, walking getCause until null; e.g. an
     * IntegrityException caused by a PpException gives a header, its frames, a "caused by:" line
     * and that cause's frames.
     */
    private void printCauseToEventLog(Job job, Throwable cause) {
        this.ctrlGUI.handleEventLogLine(job, cause.getClass().getName() + ": "
            + cause.getMessage());
        StackTraceElement[] stackTraceElements = cause.getStackTrace();
        for (int j = 0; j < stackTraceElements.length; j++) {
            this.ctrlGUI.handleEventLogLine(job,
                "\tat " + stackTraceElements[j].toString());
        }
        Throwable cause2 = cause.getCause();
        while (cause2 != null) {
            this.ctrlGUI.handleEventLogLine(job, "caused by: "
                + cause2.getClass().getName() + ": " + cause2.getMessage());
            stackTraceElements = cause2.getStackTrace();
            for (int j = 0; j < stackTraceElements.length; j++) {
                this.ctrlGUI.handleEventLogLine(job,
                    "\tat " + stackTraceElements[j].toString());
            }
            cause2 = cause2.getCause();
        }
    }

}
