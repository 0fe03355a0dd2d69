/*
 * Holds a job with one process record per processor index from 0 up to the processor count minus
 * one, a started flag and two string sets the constructor creates empty.
 */
package tallaro.supernode;

import java.util.HashSet;
import java.util.Hashtable;

import tallaro.Job;

/**
 * Class containing meta data information about jobs.
 *
 *
 */
public class JobMetaData {
	public Job job;
	public boolean started = false;
	public Hashtable< Integer, JobProcessMetaData > processes;
	public HashSet<String> exitNotifications;
	public HashSet<String> previousHostingPeers;
	
	// constructor
	public JobMetaData( Job job ){
		processes = new Hashtable< Integer, JobProcessMetaData >();
		exitNotifications = new HashSet<String>();
		previousHostingPeers = new HashSet<String>();
		this.job = job;
		// Keys are the processor indices, so a job reporting 4 processors gets entries 0 to 3.
		for ( int i=0; i<this.job.getNumberOfProcessors(); i++ ){
			processes.put( i, new JobProcessMetaData() );
		}
	}
}
