// Stand-in for JXTA (its network cannot start on this Java): the media type of a document.
package net.jxta.document;

public class MimeMediaType {
    public static final MimeMediaType XMLUTF8 = new MimeMediaType("text/xml;charset=UTF-8");

    private final String type;

    private MimeMediaType(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }
}
