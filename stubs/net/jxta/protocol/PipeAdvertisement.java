// Stand-in for JXTA (its network cannot start on this Java): a pipe advertisement held as its XML document.
package net.jxta.protocol;

import net.jxta.document.MimeMediaType;
import net.jxta.document.XMLDocument;

public class PipeAdvertisement {
    private final XMLDocument document;

    public PipeAdvertisement(XMLDocument document) {
        this.document = document;
    }

    /** The text of the document's Id element. */
    public String getID() {
        String s = document.toString();
        int from = s.indexOf("<Id>"), to = s.indexOf("</Id>");
        return from < 0 || to < from ? "" : s.substring(from + 4, to).trim();
    }

    public XMLDocument getDocument(MimeMediaType type) {
        return document;
    }
}
