// Stand-in for JXTA (its network cannot start on this Java): a pipe advertisement held as its XML document.
package net.jxta.protocol;

import java.util.UUID;

import net.jxta.document.MimeMediaType;
import net.jxta.document.XMLDocument;

public class PipeAdvertisement {
    private final XMLDocument document;

    public PipeAdvertisement(XMLDocument document) {
        this.document = document;
    }

    /** A new pipe with an id of its own and the given name. */
    public PipeAdvertisement(String name) {
        this(new XMLDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PipeAdvertisement>\n<Id>uuid-"
            + UUID.randomUUID().toString().replace("-", "") + "</Id>\n<Name>" + name + "</Name>\n</PipeAdvertisement>\n"));
    }

    /** The text of the document's Id element. */
    public String getID() {
        return element("Id");
    }

    /** The text of the document's Name element. */
    public String getName() {
        return element("Name");
    }

    private String element(String name) {
        String s = document.toString();
        int from = s.indexOf("<" + name + ">"), to = s.indexOf("</" + name + ">");
        return from < 0 || to < from ? "" : s.substring(from + name.length() + 2, to).trim();
    }

    public XMLDocument getDocument(MimeMediaType type) {
        return document;
    }
}
