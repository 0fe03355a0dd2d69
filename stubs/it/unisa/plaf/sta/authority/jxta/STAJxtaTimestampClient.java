// Stand-in for the it.unisa timestamping library (no registry serves it): timestamp requests over JXTA, which cannot start here, so no authority is reachable.
package it.unisa.plaf.sta.authority.jxta;

import java.io.IOException;
import java.io.InputStream;

import it.unisa.jxta.platform.PeerGroupManager;
import it.unisa.sta.TimestampCertificate;
import it.unisa.sta.TimestampClient;

public class STAJxtaTimestampClient implements TimestampClient {
    private final PeerGroupManager manager;
    private int timeout;

    public STAJxtaTimestampClient(PeerGroupManager manager) {
        this.manager = manager;
    }

    public void setTimeout(int millis) {
        timeout = millis;
    }

    public TimestampCertificate requestTimestamp(InputStream data, int authorities) throws IOException {
        throw new IOException("no timestamping authority reachable");
    }
}
