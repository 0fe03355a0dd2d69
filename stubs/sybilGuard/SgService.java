// Stand-in for the SybilGuard library (no registry serves it): the verification service; it runs on the JXTA network, which cannot start here.
package sybilGuard;

import java.io.IOException;

import aeolus.edge.NotYetInitializedException;

public class SgService {
    private SgService() {
    }

    public static SgService getInstance() throws NotYetInitializedException {
        throw new NotYetInitializedException("SybilGuard service not started: no JXTA network");
    }

    public boolean verify(Node node) throws IOException {
        throw new IOException("no JXTA network: cannot verify node");
    }
}
