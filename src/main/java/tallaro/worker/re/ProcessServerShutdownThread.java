/*
 * Stops one process server on its own thread. It asks the server to shut down remotely; if that
 * call throws, it destroys the OS process and waits for it to end, repeating the wait after each
 * interrupt. In every case the PadRMI route named by the server's id is removed in finally.
 */
package tallaro.worker.re;

import padrmi.Server;

import tallaro.worker.Worker;

public class ProcessServerShutdownThread extends Thread {
        
        private final ProcessServerMetaData ps;
        
        public ProcessServerShutdownThread(ProcessServerMetaData ps) {                
                this.ps = ps;
        }
        
        public void run() {                        
                try {
                        // The loop body runs only once, because both paths end in break.
                        while (true) {
                                try {
                                        // A remote shutdown that succeeds ends the thread here
                                        // without waiting for the process, which exits by itself
                                        // through DelayedSystemExit.
                                        ps.processServer.shutdown();
                                        break;
                                } catch (Exception e2) {
                                        System.out.println("Killing process server "+ps.id);
                                        ps.process.destroy();
                                }
                                while (true) {
                                        try {
                                                System.out.print("Waiting for process server "+ps.id+" to terminate: ");                                                
                                                // An interrupt is printed and the wait is tried
                                                // again, so this path only goes on once the process
                                                // has terminated.
                                                ps.process.waitFor();                                                
                                                System.out.println("OK");
                                                break;
                                        } catch (InterruptedException e3) {
                                                System.out.println("INTERRUPTED");
                                        }
                                }         
                                break;                                
                        }
                } finally {
                        try {
                                // A failure to remove the route is logged, and the thread ends
                                // anyway.
                                Server.getDefaultServer().removeRoute(ps.id);
                        } catch (Exception e) {
                                System.err.println("error removing PadRMI protocol route for process server "+ps.id);
                                if (Worker.debug) e.printStackTrace();
                        }
                }

        }
}
