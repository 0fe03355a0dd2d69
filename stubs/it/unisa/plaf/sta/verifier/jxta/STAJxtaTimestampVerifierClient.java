// Stand-in for the it.unisa timestamping library (no registry serves it): verification requests over JXTA, which cannot start here, so no authority is reachable.
package it.unisa.plaf.sta.verifier.jxta;

import java.io.IOException;

import it.unisa.jxta.platform.PeerGroupManager;
import it.unisa.sta.TimestampCertificate;
import it.unisa.sta.TimestampVerifierClient;
import it.unisa.sta.response.VerifierResponse;

public class STAJxtaTimestampVerifierClient implements TimestampVerifierClient {
    private final PeerGroupManager manager;

    public STAJxtaTimestampVerifierClient(PeerGroupManager manager) {
        this.manager = manager;
    }

    public VerifierResponse verify(TimestampCertificate certificate) throws IOException {
        throw new IOException("no timestamping authority reachable");
    }
}
