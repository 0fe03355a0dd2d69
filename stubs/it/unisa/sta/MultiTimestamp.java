// Stand-in for the it.unisa timestamping library (no registry serves it): the timestamps of several authorities.
package it.unisa.sta;

public class MultiTimestamp implements TimestampCertificate {
    private static final long serialVersionUID = 1L;

    private final Timestamp[] responses;

    public MultiTimestamp(Timestamp[] responses) {
        this.responses = responses;
    }

    public Timestamp[] getResponses() {
        return responses;
    }
}
