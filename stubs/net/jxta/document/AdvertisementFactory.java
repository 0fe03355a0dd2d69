// Stand-in for JXTA (its network cannot start on this Java): makes an advertisement from its document.
package net.jxta.document;

import net.jxta.protocol.PipeAdvertisement;

public class AdvertisementFactory {
    public static PipeAdvertisement newAdvertisement(XMLDocument document) {
        return new PipeAdvertisement(document);
    }
}
