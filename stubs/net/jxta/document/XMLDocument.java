// Stand-in for JXTA (its network cannot start on this Java): an XML document held as its text.
package net.jxta.document;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class XMLDocument {
    private final String text;

    public XMLDocument(String text) {
        this.text = text;
    }

    public void sendToStream(OutputStream out) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public String toString() {
        return text;
    }
}
