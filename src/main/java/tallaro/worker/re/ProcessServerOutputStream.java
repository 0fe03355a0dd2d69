/*
 * Watches the standard output of a process server that is starting up. isOK reads and echoes the
 * three startup lines that ProcessServer.main prints, checks them and takes the port from the last
 * one. run, once started, waits until isOK has finished and then copies every further line with
 * the prefix.
 */
package tallaro.worker.re;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class ProcessServerOutputStream extends Thread {                
                
        /**
         * Volatile so the spin in run sees the update made by isOK. Every return path of isOK,
         * failures included, sets it to true.
         */
        private volatile boolean ready;
        private BufferedReader in;
        private PrintStream out;
        private String prefix;
        private int port;        
        
        public ProcessServerOutputStream(InputStream in, PrintStream out, String prefix) {
                this.in = new BufferedReader(new InputStreamReader(in));        
                this.out = out;
                this.prefix = prefix;
                ready = false;
        }
        
        /**
         * Spins until isOK has finished, so the two threads never read the stream at the same time
         * and the startup lines are consumed only by isOK.
         */
        public void run() {        
                while (!ready) Thread.yield();
                String line;
                try {
                        while ((line = in.readLine()) != null) {
                                out.println(prefix+line);
                        }
                } catch (Exception e) {
                        System.err.println("error in ProcessServerOutputStream:");
                        e.printStackTrace();
                }                                        
        }
        
        public boolean isOK() {         
                try {
                        String line = in.readLine();
                        out.println(prefix+line);
                        // A null line means the stream ended early. It is still echoed, as the
                        // prefix followed by "null", before failing.
                        if (line == null || !line.equals("Creating protocol server: OK")) {
                                ready = true;
                                return false;
                        }
                        line = in.readLine();
                        out.println(prefix+line);
                        if (line == null || !line.equals("Creating process server: OK")) {
                                ready = true;
                                return false;                                
                        }
                        line = in.readLine();
                        out.println(prefix+line);
                        if (line == null || !line.startsWith("PORT: ")) {
                                ready = true;
                                return false;
                        }
                        // "PORT: 4711" gives the substring from index 6, "4711", so port is 4711.
                        // A value that is not a number throws NumberFormatException, which the
                        // catch below turns into a false result.
                        port = Integer.parseInt(line.substring(6));
                } catch (Exception e) {
                        System.err.println("error in ProcessServerOutputStream:");
                        e.printStackTrace();
                        ready = true;
                        return false;
                }
                ready = true;
                return true;
        }
        
        /**
         * Valid only after isOK has returned true. Before that it is 0.
         */
        public int getPort() { return port; }
}
