// Stand-in for JXTA (its network cannot start on this Java): reads a document from a stream.
package net.jxta.document;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StructuredDocumentFactory {
    public static XMLDocument newStructuredDocument(MimeMediaType type, InputStream in) throws IOException {
        return new XMLDocument(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
}
