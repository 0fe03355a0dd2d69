// Stand-in for the aeolus edge-peer library (no registry serves it): publishing and discovery of named services in a peer group (see net.jxta.peergroup.PeerGroup).
package aeolus.edge;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.jxta.document.MimeMediaType;
import net.jxta.document.XMLDocument;
import net.jxta.peergroup.PeerGroup;
import net.jxta.protocol.ModuleSpecAdvertisement;
import net.jxta.protocol.PipeAdvertisement;

public class ServiceDiscovery implements Runnable {
    private static final String SERVICES = "services-";

    private final PeerGroup group;
    private final ServiceDiscoveryEventHandler handler;
    private final String serviceName;
    private final int interval, count;
    private volatile Thread thread;
    private boolean repeat;

    /**
     * Looks for the service every interval milliseconds and hands at most count advertisements
     * found per look to the handler.
     */
    public ServiceDiscovery(PeerGroup group, ServiceDiscoveryEventHandler handler, String serviceName, int interval, int count) {
        this.group = group;
        this.handler = handler;
        this.serviceName = serviceName;
        this.interval = interval;
        this.count = count;
    }

    /** Publishes the service's advertisement in the group until this JVM ends. */
    public static File publish(PeerGroup group, String serviceName, ModuleSpecAdvertisement advertisement) throws IOException {
        PipeAdvertisement pipe = advertisement.getPipeAdvertisement();
        return group.publish(SERVICES + serviceName, pipe.getID(), advertisement.getVersion() + "\n" + pipe.getDocument(MimeMediaType.XMLUTF8));
    }

    /** Starts looking, once or, if repeat, until stopped. */
    public void start(boolean repeat) {
        if (group == null) throw new IllegalStateException("no JXTA peer group: cannot discover service " + serviceName);
        this.repeat = repeat;
        thread = new Thread(this, "discovery of " + serviceName);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) t.interrupt();
    }

    public void run() {
        do {
            List<String> found = group.findAll(SERVICES + serviceName);
            Collections.shuffle(found); // so that count does not hide the same ones each time
            for (int i = 0; i < found.size() && i < count && thread != null; i++) {
                String text = found.get(i);
                int eol = text.indexOf('\n');
                handler.handleServiceDiscoveryEvent(new ModuleSpecAdvertisement(text.substring(0, eol),
                    new PipeAdvertisement(new XMLDocument(text.substring(eol + 1)))));
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
        } while (repeat && thread != null);
    }
}
