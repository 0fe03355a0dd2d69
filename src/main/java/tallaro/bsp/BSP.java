package tallaro.bsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import tallaro.AbortedException;

/**
 * The interface through which a BSP program talks to its runtime environment. A job runs as
 * processes 0 to n-1 that compute in supersteps; messages sent during a superstep are delivered
 * when every process has called sync at its end.
 */
public interface BSP {

	/** the pid of this process, from 0 to getNumberOfProcessors()-1 */
	public int getProcessId();

	public int getNumberOfProcessors();

	/** the number of the current superstep, starting with 0 */
	public int getSuperstep();

	/** sends a message to process pid; it arrives when this superstep ends */
	public void send(int pid, Serializable message) throws IOException;

	/**
	 * ends the superstep: returns when every process has reached it, with the messages sent to
	 * this process during the superstep
	 */
	public void sync() throws AbortedException;

	/** the messages received in the last sync, ordered by sender */
	public List<Message> getMessages();

	/** prints a line on the job owner's stdout */
	public void printStdOut(String line);

	/** prints a line on the job owner's stderr */
	public void printStdErr(String line);

	/** hands data to the job owner */
	public void writeRawData(Serializable data);

	/** waits until all output has been passed on */
	public void flush();

	/** ends the whole job; always throws the AbortedException that ends bspMain */
	public void abort(String reason) throws AbortedException;

	/** a resource from the job's codebase */
	public InputStream getResourceAsStream(String name) throws IOException;

	/** the name of the host this process runs on */
	public String getHostName();
}
