package tallaro.user;

import java.io.Serializable;
import java.net.URL;

import padmig.Launcher;

import padrmi.Server;

import tallaro.JobProcess;
import tallaro.service.Consumer2Worker;
import tallaro.worker.re.RuntimeEnvironment;

/**
 * A thread used to execute the application code on a worker node.
 */
public class JobCreator3 extends Thread
{
    /** Consumer requesting the job creation. */
    private Consumer consumer;

    /** Reference to the worker node. */
    private Consumer2Worker peer;

    /** Process created on the worker nodes. */
    private JobProcess[] procs;

    /** Process id at the current node. */
    private int pid;

    /** URL of the code server hosting the application code. */
    private URL codebase;

    /** Indicates wether the application is migratable. */
    private boolean migratable;

    /** Name of the application class to be started. */
    private String mainClass;

    /** Serialized application arguments. */
    private byte[] progArgs;

    /** Indicates that job creation failed. */
    private Throwable failure;

    /** Indicates that job creation actually terminated. */
    private volatile boolean finished = false;

    /** Construct a new thread. */
    public JobCreator3(Consumer consumer, JobProcess[] procs, int pid, Consumer2Worker peer, URL codebase, boolean migratable, String mainClass, byte[] progArgs)
    {
        this.consumer = consumer;
        this.procs = procs;
        // pid indexes procs and must be a valid position in it.
        this.pid = pid;
        this.peer = peer;
        this.codebase = codebase;
        this.migratable = migratable;
        this.mainClass = mainClass;
        this.progArgs = progArgs;
    }

    /** Start the thread. */
    public synchronized void run()
    {
        // Throwable is caught so Errors from the launched code also reach waitUntilFinished
        // instead of killing the thread silently.
        try
        {
            // migratable application: start via a local runtime environment
            if (migratable)
            {
                // determine the URL of the process server on the current node we talk to
                URL url = Server.exchangeGUID(consumer.getSupernode().getWorkerUrl(procs[pid].getWorker()), peer.getProcessServerId(procs[pid]));

                // start the actual program using the local, anonymous RE instance
                Serializable result = Launcher.launch(codebase, RuntimeEnvironment.class.getName(), new Serializable[]{url, procs, pid, Consumer.debug, codebase, mainClass, progArgs});
                // A non-null launch result is the failure raised by the launched program and is
                // rethrown here.
                if (result != null) throw (Throwable) result;
            }
            else peer.runProcess(procs, pid, codebase, mainClass, progArgs);
            // Only reached when the start succeeded on either path.
            consumer.printStatusLine(procs[pid].getJob(), pid, "program started");
            if (Consumer.debug) System.out.println("program started at pid " + pid);
        }

        catch (Throwable t)
        {
            failure = t;
            // The finally block still runs, so waiters are released on failure as well.
            return;
        }

        finally
        {
            // Set on every exit so waitUntilFinished cannot block forever.
            finished = true;
            notifyAll();
        }
    }

    /** Wait until the process has been started. Throws an exception otherwise. */
    public synchronized void waitUntilFinished() throws Throwable
    {
        // wait until process has been started on node
        while (!finished)
        {
            // Interrupts are swallowed; the caller keeps waiting until run() has finished.
            try { wait(); }
            catch (InterruptedException e) { }
        }

        // Rethrows exactly what run() caught, including Errors.
        if (failure != null) throw failure;
    }
}
