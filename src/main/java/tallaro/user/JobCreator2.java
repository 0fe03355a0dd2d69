package tallaro.user;

import java.net.URL;
import java.util.concurrent.CancellationException;

import padrmi.Server;

import tallaro.JobProcess;
import tallaro.service.Consumer2Worker;

/**
 * A thread used to download and prepare the application code on a worker node.
 * Since this might fail (and need to be retried with a different node), we are using an additional thread.
 */
public class JobCreator2 extends Thread
{
    /** Consumer requesting the job creation. */
    private Consumer consumer;

    /** Reference to the worker node. */
    private Consumer2Worker peer;

    /** Process created on the worker node. */
    private JobProcess proc;

    /** URL of the code server hosting the application code. */
    private URL codebase;

    /** Indicates that job creation failed. */
    private Exception failure;

    /** Indicates that job creation actually terminated. */
    private volatile boolean finished = false;

    /** Indicates that job creation got cancelled. */
    private volatile boolean cancelled = false;

    /** Construct a new thread. */
    public JobCreator2(Consumer consumer, JobProcess proc, Consumer2Worker peer, URL codebase)
    {
        // Only references are stored; proc and peer are replaced or changed by run() when a node
        // fails.
        this.consumer = consumer;
        this.proc = proc;
        this.peer = peer;
        this.codebase = codebase;
    }

    /** Start the thread. */
    public synchronized void run()
    {
        try
        {
            // The first attempt uses the peer passed in; after any failure this turns false so
            // every later attempt reconnects to the newly located worker.
            boolean match = true;

            while (true)
            {
                // check if we have been cancelled
                if (cancelled)
                {
                    // Cancellation is only checked between attempts, so a prepareForProcess call
                    // already under way runs to its end before the flag takes effect.
                    failure = new CancellationException("operation cancelled by user");
                    finished = true;
                    notifyAll();
                    return;
                }

                try
                {
                    // reconnect to node if required
                    if (!match)
                    {
                        // The service URL is the worker URL plus "/" and the interface's simple
                        // name, i.e. ".../Consumer2Worker".
                        URL url = new URL(consumer.getSupernode().getWorkerUrl(proc.getWorker()) + "/" + Consumer2Worker.class.getSimpleName());
                        peer = (Consumer2Worker) Server.getDefaultServer().getProxyFactory().createProxy(url, Consumer2Worker.class);
                        // Pinging here makes an unreachable node fail inside this try, so it is
                        // reported and replaced like a failed preparation.
                        peer.ping();
                    }

                    // trigger process creation (code download & instantiation) on the current node
                    peer.prepareForProcess(proc, codebase);
                }

                // error while preparing process --> retry using a different node
                catch (Exception e)
                {
                    consumer.printStatusLine(proc.getJob(), proc.getPid(), "node " + proc.getWorker() + " was unable to load program");
                    if (Consumer.debug)
                    {
                        System.err.println("node " + proc.getWorker() + " was unable to load program");
                        e.printStackTrace();
                    }

                    // The failed node is reported and the process reassigned to the worker the
                    // supernode now locates; retries go on until success, cancellation or an
                    // exception from these calls.
                    consumer.getSupernode().reportDeadWorker(proc.getWorker());
                    proc.setWorker(consumer.getSupernode().locateProcess(proc.getJob(), proc.getPid()));
                    match = false;
                    continue;
                }

                consumer.printStatusLine(proc.getJob(), proc.getPid(), "node initialized");
                if (Consumer.debug) System.out.println("node initialized " + proc.getPid());
                return;
            }
        }

        // other exception --> propagate
        catch (Exception e)
        {
            // Exceptions from the supernode calls in the retry handler escape the inner catch and
            // end up here, to be rethrown by waitUntilFinished.
            failure = e;
        }

        finally
        {
            // Set on every exit, including success and cancellation, so waitUntilFinished never
            // blocks forever.
            finished = true;
            notifyAll();
        }
    }

    /** Wait until the process has been created. Throws an exception otherwise. */
    public synchronized void waitUntilFinished() throws Exception
    {
        // wait until process has been started on node
        while (!finished)
        {
            // Interrupts are swallowed; the caller keeps waiting until run() has finished.
            try { wait(); }
            catch (InterruptedException e) { }
        }

        // After cancellation this is the CancellationException set by run().
        if (failure != null) throw failure;
    }

    /** Cancel the pending operation. */
    public void cancelOperation()
    {
        // Not synchronized because run() holds the monitor for its whole retry loop; the volatile
        // flag makes the change visible to it.
        cancelled = true;
    }

    /** Receive the corresponding job description. */
    public JobProcess getProcess()
    {
        // The worker stored in the process may differ from the original one after retries.
        return proc;
    }

    /** The node proxy object belonging to this thread (must only be used after successful launching). */
    public Consumer2Worker getPeer()
    {
        // After a retry this is the proxy of the replacement node, not the one passed to the
        // constructor.
        return peer;
    }
}
