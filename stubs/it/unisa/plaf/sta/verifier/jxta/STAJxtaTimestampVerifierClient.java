// Stand-in for the it.unisa timestamping library (no registry serves it): asks each authority of a certificate, found through the JXTA stand-in, to check its signature (see TimestampAuthority).
package it.unisa.plaf.sta.verifier.jxta;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import it.unisa.jxta.platform.PeerGroupManager;
import it.unisa.plaf.sta.authority.jxta.TimestampAuthority;
import it.unisa.sta.MultiTimestamp;
import it.unisa.sta.Timestamp;
import it.unisa.sta.TimestampCertificate;
import it.unisa.sta.TimestampVerifierClient;
import it.unisa.sta.response.VerifierResponse;
import net.jxta.protocol.PipeAdvertisement;

public class STAJxtaTimestampVerifierClient implements TimestampVerifierClient {
    private static final int TIMEOUT = 10000;

    private final PeerGroupManager manager;

    public STAJxtaTimestampVerifierClient(PeerGroupManager manager) {
        this.manager = manager;
    }

    /** Status 0 when every timestamp of the certificate is of the data's digest and its authority confirms its signature, else 1. */
    public VerifierResponse verify(TimestampCertificate certificate, InputStream data) throws IOException {
        Timestamp[] stamps = certificate instanceof MultiTimestamp ? ((MultiTimestamp) certificate).getResponses()
            : new Timestamp[] { (Timestamp) certificate };
        byte[] hash = Timestamp.digest(data);
        for (Timestamp stamp : stamps) {
            if (!Arrays.equals(hash, stamp.digest)) return new VerifierResponse(1);
            List<PipeAdvertisement> found = TimestampAuthority.discover(manager.getPeerGroup(), 1, stamp.getPrincipal(), TIMEOUT);
            if (found.isEmpty()) throw new IOException("timestamping authority " + stamp.getPrincipal() + " not reachable");
            if (!Integer.valueOf(0).equals(TimestampAuthority.ask(manager.getPeerGroup(), found.get(0), stamp, TIMEOUT)))
                return new VerifierResponse(1);
        }
        return new VerifierResponse(0);
    }
}
