// Stand-in for the it.unisa timestamping library (no registry serves it): asks authorities to verify a timestamp certificate of data.
package it.unisa.sta;

import java.io.IOException;
import java.io.InputStream;

import it.unisa.sta.response.VerifierResponse;

public interface TimestampVerifierClient {
    VerifierResponse verify(TimestampCertificate certificate, InputStream data) throws IOException;
}
