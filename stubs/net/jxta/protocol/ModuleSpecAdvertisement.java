// Stand-in for JXTA (its network cannot start on this Java): the advertisement of a service, with its version and the pipe that serves it.
package net.jxta.protocol;

public class ModuleSpecAdvertisement {
    private final String version;
    private final PipeAdvertisement pipe;

    public ModuleSpecAdvertisement(String version, PipeAdvertisement pipe) {
        this.version = version;
        this.pipe = pipe;
    }

    public String getVersion() {
        return version;
    }

    public PipeAdvertisement getPipeAdvertisement() {
        return pipe;
    }
}
