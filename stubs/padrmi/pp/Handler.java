// Stand-in for PadRMI (no registry serves it): the pp URL protocol, mapped onto http at the same host, port and path.
package padrmi.pp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        URLConnection c = new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
        c.setConnectTimeout(10000);
        return c;
    }
}
