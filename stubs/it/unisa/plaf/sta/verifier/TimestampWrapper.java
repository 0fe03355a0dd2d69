// Stand-in for the it.unisa timestamping library (no registry serves it): reads the round, its time and the signature of a timestamp.
package it.unisa.plaf.sta.verifier;

import java.util.Calendar;

import it.unisa.sta.Timestamp;

public class TimestampWrapper {
    private final Timestamp stamp;

    public TimestampWrapper(Object verifier, Timestamp stamp) {
        this.stamp = stamp;
    }

    public long getRound() {
        return stamp.round;
    }

    public Calendar getRoundTime() {
        return stamp.roundTime;
    }

    public byte[] getSignature() {
        return stamp.signature;
    }
}
