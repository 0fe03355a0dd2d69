// Stand-in for the it.unisa timestamping library (no registry serves it): asks timestamping authorities (see TimestampAuthority), found through the JXTA stand-in, to timestamp the digest of data.
package it.unisa.plaf.sta.authority.jxta;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import it.unisa.jxta.platform.PeerGroupManager;
import it.unisa.sta.MultiTimestamp;
import it.unisa.sta.Timestamp;
import it.unisa.sta.TimestampCertificate;
import it.unisa.sta.TimestampClient;
import net.jxta.protocol.PipeAdvertisement;

public class STAJxtaTimestampClient implements TimestampClient {
    private final PeerGroupManager manager;
    private int timeout = 10000;

    public STAJxtaTimestampClient(PeerGroupManager manager) {
        this.manager = manager;
    }

    /** How long to wait for the authorities to be found and to answer. */
    public void setTimeout(int millis) {
        timeout = millis;
    }

    /** A timestamp of one authority, or of several in a MultiTimestamp. */
    public TimestampCertificate requestTimestamp(InputStream data, int authorities) throws IOException {
        byte[] hash = Timestamp.digest(data);
        List<PipeAdvertisement> found = TimestampAuthority.discover(manager.getPeerGroup(), authorities, null, timeout);
        if (found.size() < authorities)
            throw new IOException(found.size() + " of " + authorities + " timestamping authorities reachable");
        Timestamp[] stamps = new Timestamp[authorities];
        for (int i = 0; i < authorities; i++)
            stamps[i] = (Timestamp) TimestampAuthority.ask(manager.getPeerGroup(), found.get(i), hash, timeout);
        return authorities == 1 ? stamps[0] : new MultiTimestamp(stamps);
    }
}
