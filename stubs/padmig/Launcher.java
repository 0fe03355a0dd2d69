// Stand-in for PadMig (no registry serves it): starts a migratable object on the process server named by the first argument.
package padmig;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import padmig.lib.StackFrame;
import padrmi.URLClassLoaderFactory;

public class Launcher {

    /**
     * Creates className from codebase with the constructor matching args and sends it to the
     * migration service at args[0] + "/PadMig". Returns null on success, else the Throwable.
     */
    public static Serializable launch(URL codebase, String className, Serializable[] args) {
        try {
            Class<?> c = Class.forName(className, true, URLClassLoaderFactory.getURLClassLoader(codebase));
            Serializable object = (Serializable) matchingConstructor(c, args).newInstance((Object[]) args);
            PadMig.send(new URL(args[0] + "/PadMig"), new StackFrame(object));
            return null;
        } catch (InvocationTargetException e) {
            return e.getCause();
        } catch (Throwable t) {
            return t;
        }
    }

    private static Constructor<?> matchingConstructor(Class<?> c, Serializable[] args) throws NoSuchMethodException {
        for (Constructor<?> k : c.getConstructors()) {
            Class<?>[] types = k.getParameterTypes();
            if (types.length != args.length) continue;
            boolean match = true;
            for (int i = 0; i < types.length && match; i++)
                match = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            if (match) return k;
        }
        throw new NoSuchMethodException("no constructor of " + c.getName() + " matches the arguments");
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == boolean.class) return Boolean.class;
        if (t == long.class) return Long.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }
}
