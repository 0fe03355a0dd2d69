// Stand-in for the it.unisa timestamping library (no registry serves it): the timestamp of one authority.
package it.unisa.sta;

import java.util.Calendar;

public class Timestamp implements TimestampCertificate {
    private static final long serialVersionUID = 1L;

    private final int status;
    private final String principal;
    public final long round;
    public final Calendar roundTime;
    public final byte[] signature;

    public Timestamp(int status, String principal, long round, Calendar roundTime, byte[] signature) {
        this.status = status;
        this.principal = principal;
        this.round = round;
        this.roundTime = roundTime;
        this.signature = signature;
    }

    public int getStatus() {
        return status;
    }

    public String getPrincipal() {
        return principal;
    }
}
