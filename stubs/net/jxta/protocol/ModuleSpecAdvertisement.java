// Stand-in for JXTA (its network cannot start on this Java): the advertisement of a service found by discovery.
package net.jxta.protocol;

public abstract class ModuleSpecAdvertisement {
    public abstract String getVersion();

    public abstract PipeAdvertisement getPipeAdvertisement();
}
