// Stand-in for PadRMI (no registry serves it): marker for interfaces whose methods are called remotely.
package padrmi;

public interface PpRemote {
}
