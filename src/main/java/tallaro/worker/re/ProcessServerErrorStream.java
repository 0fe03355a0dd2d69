/*
 * Copies a child process's error output to a PrintStream line by line on its own thread, putting
 * the prefix in front of each line, until the stream ends.
 */
package tallaro.worker.re;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class ProcessServerErrorStream extends Thread {        
                
        private BufferedReader in;
        private PrintStream out;
        private String prefix;
        
        public ProcessServerErrorStream(InputStream in, PrintStream out, String prefix) {
                this.in = new BufferedReader(new InputStreamReader(in));        
                this.out = out;
                this.prefix = prefix;
        }
        
        public void run() {                   
                String line;
                try {
                        // The loop stops at end of stream. A read error is printed and also ends
                        // the thread.
                        while ((line = in.readLine()) != null) {
                                out.println(prefix+line);
                        }
                } catch (Exception e) {
                        System.err.println("error in ProcessServerErrorStream:");
                        e.printStackTrace();
                }                                        
        }               
}
