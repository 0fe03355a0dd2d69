package tallaro;

import java.io.Serializable;

/**
 * A job submitted by a consumer. Identity is the job id alone, which the supernode assigns, so
 * equality, hash code and order survive serialization to every peer.
 */
public class Job implements Serializable, Comparable<Job> {
    public static final long serialVersionUID = 1L;
    private long id;
    private String user;
    private String description;
    private int numberOfProcessors;
    private String consumerPeer;

    public Job(long id, String user, String description, int numberOfProcessors, String consumerPeer) {
        this.id = id;
        this.user = user;
        this.description = description;
        this.numberOfProcessors = numberOfProcessors;
        this.consumerPeer = consumerPeer;
    }

    public long getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getDescription() {
        return description;
    }

    public int getNumberOfProcessors() {
        return numberOfProcessors;
    }

    /** The id of the consumer that submitted this job. */
    public String getConsumerPeer() {
        return consumerPeer;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Job) && ((Job) o).id == id;
    }

    @Override
    public int compareTo(Job o) {
        return Long.compare(id, o.id);
    }

    @Override
    public String toString() {
        return id + " (" + description + ")";
    }
}
