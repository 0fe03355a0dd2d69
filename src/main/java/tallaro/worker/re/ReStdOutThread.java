/*
 * Forwards lines written to this process's standard output to the job's consumer on a dedicated
 * thread. Callers enqueue with print(). The thread sends each line through a padrmi
 * Worker2Consumer proxy, refreshing the consumer URL once per failure and then sleeping 30 seconds
 * before retrying. flush() is a barrier that waits until the queue is empty. die() asks the thread
 * to finish after draining, and it gives up on undelivered output only if a send fails after that.
 */
package tallaro.worker.re;

import java.net.URL;
import java.util.LinkedList;

import padrmi.Server;

import tallaro.Job;
import tallaro.service.Worker2Consumer;
import tallaro.service.Worker2Supernode;

public class ReStdOutThread extends Thread {

  /**
   * Volatile so the sender loop and flush() see updates made under or outside the lock.
   */
  private volatile boolean finish;
  private volatile boolean exited;
  private LinkedList<String> lines;
  private RuntimeEnvironment re;

  public ReStdOutThread(RuntimeEnvironment re) {
    finish = false;
    exited = false;
    lines = new LinkedList<String>();
    this.re = re;
  }

  @Override
  public void run() {
    Worker2Supernode supernode = null;
    Worker2Consumer consumer = null;
    String line = null;
    int pid = re.pid;
    String consumerPeer = re.procs[0].getJob().getConsumerPeer();
    Job job = re.procs[0].getJob();
    //Anfangsversuch des Verbindungsaufbaus
    try {
      // The supernode is located through the tallaro.supernode.url system property, and the
      // consumer URL is resolved through it for this job's consumer peer.
      supernode = (Worker2Supernode) Server.getDefaultServer()
              .getProxyFactory().createProxy(new URL(
              System.getProperty("tallaro.supernode.url") + "/" + Worker2Supernode.class.getSimpleName()), Worker2Supernode.class);
      consumer = (Worker2Consumer) Server.getDefaultServer()
              .getProxyFactory().createProxy(new URL(supernode.getConsumerUrl(consumerPeer) + "/" + Worker2Consumer.class.getSimpleName()), Worker2Consumer.class);
    } catch (Exception e) {
      // On failure the proxies stay null, and later sends go through the retry path instead of
      // stopping the thread.
      System.err.println("connection to job owner failed during init in REStdOutThread");
      if (re.debug) {
        e.printStackTrace();
      }
    }
    for (;;) {
      // Only dequeues when no earlier line is waiting to be retried.
      if (line == null) {
        synchronized (this) {
          while (lines.isEmpty()) {
            // Returns only with an empty queue, so die() still lets queued lines go out first.
            if (finish) {
              exited = true;
              notifyAll();
              return;
            } else {
              try {
                wait();
              } catch (InterruptedException e) {
              }
            }
          }
          line = lines.removeFirst();
          // Wakes flush() waiters after the queue shrinks.
          notifyAll();
        }
      }
      try {
        try {
          consumer.printToStdOut(job, pid, line);
        } catch (Exception e) {
          if (re.debug) {
            System.err.println("sending stdout line to consumer failed -- retrying with updated URL:");
            e.printStackTrace();
          }
          // Second attempt after fetching a possibly changed consumer URL from the supernode.
          consumer = (Worker2Consumer) Server.getDefaultServer()
                  .getProxyFactory().createProxy(new URL(supernode.getConsumerUrl(consumerPeer) + "/" + Worker2Consumer.class.getSimpleName()), Worker2Consumer.class);
          consumer.printToStdOut(job, pid, line);
        }
        line = null;
      } catch (Exception e) {
        // After die(), a failed send abandons this line and any still queued. exited and notifyAll
        // make flush() throw rather than hang.
        if (finish) {
          System.err.println("ReStdOutThread exited although there was still some undelivered output");
          if (re.debug) {
            e.printStackTrace();
          }
          synchronized (this) {
            exited = true;
            notifyAll();
          }
          return;
        }
        System.err.println("ReStdOutThread could not deliver output to job owner -- retrying in 30s");
        if (re.debug) {
          e.printStackTrace();
        }
        try {
          // 30-second backoff, which an interrupt from die() ends early.
          Thread.sleep(30 * 1000);
        } catch (InterruptedException e2) {
        }
      }
    }
  }

  public synchronized void print(String line) {
    lines.addLast(line);
    notifyAll();
  }

  public synchronized void flush() {
    // Waits while lines remain, throwing if the sender has already exited.
    while (!lines.isEmpty()) {
      if (exited) {
        throw new RuntimeException("stdout message delivery died while waiting in BSP flush() method");
      }
      try {
        wait();
      } catch (InterruptedException e) {
      }
    }
  }

  public void die() {
    finish = true;
    interrupt();
  }
}
