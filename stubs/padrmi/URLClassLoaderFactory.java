// Stand-in for PadRMI (no registry serves it): class loaders for pp codebases.
package padrmi;

import java.net.URL;
import java.net.URLClassLoader;

public class URLClassLoaderFactory {
    public static URLClassLoader getURLClassLoader(URL codebase) {
        return new URLClassLoader(new URL[] {codebase}, ClassLoader.getSystemClassLoader());
    }
}
