/*
 * Forwards Serializable raw-data items produced by this process to the job's consumer in a
 * background thread. write() appends items to a FIFO queue guarded by this thread's monitor. run()
 * takes one item at a time and delivers it with a single proxy refresh and then 30-second retries.
 * flush() blocks until the queue is empty, and die() lets the thread drain what is queued and
 * exit. Because an item is dequeued before it is sent, flush() can return while the last item is
 * still being delivered.
 */
package tallaro.worker.re;

import java.io.Serializable;
import java.net.URL;
import java.util.LinkedList;

import padrmi.Server;

import tallaro.Job;
import tallaro.service.Worker2Consumer;
import tallaro.service.Worker2Supernode;

public class ReRawDataThread extends Thread {

  /**
   * Both flags are volatile because run() reads finish outside the monitor and flush() reads
   * exited inside it.
   */
  private volatile boolean finish;
  private volatile boolean exited;
  private LinkedList<Serializable> dataQueue;
  private RuntimeEnvironment re;

  public ReRawDataThread(RuntimeEnvironment re) {
    finish = false;
    exited = false;
    dataQueue = new LinkedList<Serializable>();
    this.re = re;
  }

  @Override
  public void run() {
    Worker2Supernode supernode = null;
    Worker2Consumer consumer = null;
    Serializable data = null;
    int pid = re.pid;
    // Job and consumer peer are always taken from procs[0].
    String consumerPeer = re.procs[0].getJob().getConsumerPeer();
    Job job = re.procs[0].getJob();
    //Anfangsversuch des Verbindungsaufbaus
    try {
      // The supernode URL is the tallaro.supernode.url system property plus "/" plus the
      // interface's simple name. The consumer URL is then asked from that supernode.
      supernode = (Worker2Supernode) Server.getDefaultServer()
              .getProxyFactory().createProxy(new URL(
              System.getProperty("tallaro.supernode.url") + "/" + Worker2Supernode.class.getSimpleName()), Worker2Supernode.class);
      consumer = (Worker2Consumer) Server.getDefaultServer()
              .getProxyFactory().createProxy(new URL(supernode.getConsumerUrl(consumerPeer) + "/" + Worker2Consumer.class.getSimpleName()), Worker2Consumer.class);
    } catch (Exception e) {
      // If init fails, consumer or supernode stays null. The first send then throws, the refresh
      // path throws too, and the thread retries every 30 seconds.
      System.err.println("connection to job owner failed during init in RERawDataThread");
      if (re.debug) {
        e.printStackTrace();
      }
    }
    for (;;) {
      // A non-null item means the last delivery failed, so it is retried rather than a new one
      // dequeued.
      if (data == null) {
        synchronized (this) {
          while (dataQueue.isEmpty()) {
            // Exits only when the queue is empty, so items written before die() are still
            // delivered.
            if (finish) {
              exited = true;
              notifyAll();
              return;
            } else {
              try {
                // The interrupt from die() lands here. It is ignored because the loop checks
                // finish again.
                wait();
              } catch (InterruptedException e) {
              }
            }
          }
          data = dataQueue.removeFirst();
          // Wakes flush() callers waiting for the queue to drain.
          notifyAll();
        }
      }
      try {
        try {
          consumer.writeRawData(job, pid, data);
        } catch (Exception e) {
          if (re.debug) {
            System.err.println("sending raw data to consumer failed -- retrying with updated URL:");
            e.printStackTrace();
          }
          // A failed send triggers a fresh consumer URL lookup and one more attempt. A second
          // failure reaches the outer catch.
          consumer = (Worker2Consumer) Server.getDefaultServer()
                  .getProxyFactory().createProxy(new URL(supernode.getConsumerUrl(consumerPeer) + "/" + Worker2Consumer.class.getSimpleName()), Worker2Consumer.class);
          consumer.writeRawData(job, pid, data);
        }
        data = null;
      } catch (Exception e) {
        // After die(), one failed delivery drops this item and everything still queued. exited is
        // set so that flush() throws instead of waiting forever.
        if (finish) {
          System.err.println("ReRawDataThread exited although there was still some undelivered output");
          if (re.debug) {
            e.printStackTrace();
          }
          synchronized (this) {
            exited = true;
            notifyAll();
          }
          return;
        }
        System.err.println("ReRawDataThread could not deliver output to job owner -- retrying in 30s");
        if (re.debug) {
          e.printStackTrace();
        }
        try {
          // die() interrupts this sleep, and the item is then tried once more before the finish
          // check.
          Thread.sleep(30 * 1000);
        } catch (InterruptedException e2) {
        }
      }
    }
  }

  public synchronized void write(Serializable data) {
    dataQueue.addLast(data);
    notifyAll();
  }

  public synchronized void flush() {
    // Throws once the thread has exited with items still queued. An empty queue returns at once.
    while (!dataQueue.isEmpty()) {
      if (exited) {
        throw new RuntimeException("rawdata message delivery died while waiting in BSP flush() method");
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
