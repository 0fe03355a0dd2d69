// Stand-in for PadMig (no registry serves it): continues a saved execution on a remote migration service.
package padmig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;

import padmig.iop.Service;
import padmig.lib.StackFrame;
import padrmi.Server;
import padrmi.URLClassLoaderFactory;
import padrmi.exception.PpException;

public class PadMig {

    /** Reads the StackFrame serialized in file, resolving classes from codebase, and sends it to url + "/PadMig". */
    public static void restoreAsyncExecution(File file, URL url, URL codebase)
            throws IOException, ClassNotFoundException, PpException {
        final ClassLoader loader = URLClassLoaderFactory.getURLClassLoader(codebase);
        StackFrame frame;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            frame = (StackFrame) in.readObject();
        }
        send(new URL(url + "/PadMig"), frame);
    }

    static void send(URL service, StackFrame frame) throws PpException {
        ((Service) Server.getDefaultServer().getProxyFactory().createProxy(service, Service.class))
            .continueAsyncExecution(frame);
    }
}
