// Stand-in for the it.unisa timestamping library (no registry serves it): asks authorities to timestamp data.
package it.unisa.sta;

import java.io.IOException;
import java.io.InputStream;

public interface TimestampClient {
    void setTimeout(int millis);

    TimestampCertificate requestTimestamp(InputStream data, int authorities) throws IOException;
}
