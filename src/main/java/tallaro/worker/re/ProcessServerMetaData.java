/*
 * Per-process-server record: the id, which is also the PadRMI route name removed on shutdown, the
 * OS process, and its remote proxy.
 */
package tallaro.worker.re;

import tallaro.service.Worker2ProcessServer;

public class ProcessServerMetaData {
        
        public String id;
        public Process process;
        public Worker2ProcessServer processServer;
        
        public ProcessServerMetaData(String id, Process process, Worker2ProcessServer processServer) {
                this.id = id;
                this.process = process;
                this.processServer = processServer;
        }
}
