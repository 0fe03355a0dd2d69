// Stand-in for PadRMI (no registry serves it): remote calls, routing and resources over the JDK's HTTP server.
package padrmi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import padrmi.exception.PpAuthorizationException;
import padrmi.exception.PpException;

public class Server {

    /** Creates proxies for remote objects. */
    public interface ProxyFactory {
        Object createProxy(URL url, Class<?> iface);
    }

    private static final int CONNECT_TIMEOUT = 10000;
    private static final String GUID_HEADER = "X-Pp-Guid";
    private static final String URL_HEADER = "X-Pp-Url";

    private static Server defaultServer;
    private static final ThreadLocal<Object[]> CALLER = new ThreadLocal<>();

    private HttpServer http;
    private ExecutorService executor;
    private String guid;
    private URL url;
    private final Map<String, Target> objects = new ConcurrentHashMap<>();
    private final Map<String, Integer> routes = new ConcurrentHashMap<>();
    private final List<File> dirs = new CopyOnWriteArrayList<>();

    private static class Target {
        Object object;
        Class<?> iface;
        String user;
        String password;
    }

    /** Starts the default server on the port of system property padrmi.port (any free port when unset). */
    public static synchronized void startDefaultServer() throws IOException {
        if (defaultServer == null) {
            Server s = new Server();
            String guid = System.getProperty("padrmi.guid");
            s.start(Integer.getInteger("padrmi.port", 0), guid != null ? guid : UUID.randomUUID().toString());
            defaultServer = s;
        }
    }

    public static Server getDefaultServer() {
        return defaultServer;
    }

    public static synchronized void stopDefaultServer() {
        Server s = defaultServer;
        defaultServer = null;
        if (s != null) {
            if (CALLER.get() != null) {
                // Called by a remote call: stop after its answer is sent.
                new Thread(s::stop).start();
            } else {
                s.stop();
            }
        }
    }

    private void start(int port, String guid) throws IOException {
        this.guid = guid;
        String host = System.getProperty("padrmi.host");
        http = HttpServer.create(host == null ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port)
                : new InetSocketAddress(port), 50);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "padrmi-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        url = new URL("pp", host == null ? "127.0.0.1" : host, http.getAddress().getPort(), "/" + guid,
                new padrmi.pp.Handler());
    }

    private void stop() {
        http.stop(1);
        executor.shutdown();
    }

    /** pp://host:port/GUID of this server (GUID from system property padrmi.guid). */
    public URL getURL() {
        return url;
    }

    public int getBindPort() {
        return http.getAddress().getPort();
    }

    public String getGuid() {
        return guid;
    }

    public ProxyFactory getProxyFactory() {
        return (u, iface) -> Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface},
                new Stub(u, iface));
    }

    /** user and password may be null: then every caller is admitted. */
    public void addObject(String name, Object object, Class<?> iface, String user, String password) {
        Target t = new Target();
        t.object = object;
        t.iface = iface;
        t.user = user;
        t.password = password;
        objects.put(name, t);
    }

    public void removeObject(String name) {
        objects.remove(name);
    }

    /** Serves files below dir as "<server url>/<file name>" (e.g. the worker's backup folder). */
    public void addFileDirectory(File dir) {
        dirs.add(dir);
    }

    /** Forwards every request for the given GUID to the server on this machine's given port. */
    public void addRoute(String guid, int port) {
        routes.put(guid, port);
    }

    public void removeRoute(String guid) {
        routes.remove(guid);
    }

    /** The URL with its GUID (first path segment) replaced by guid. */
    public static URL exchangeGUID(URL url, String guid) throws MalformedURLException {
        String path = url.getPath();
        int slash = path.indexOf('/', 1);
        return new URL(url, "/" + guid + (slash < 0 ? "" : path.substring(slash)));
    }

    /** During a remote call, on the thread that runs it: the caller's GUID, else null. */
    public static String getCallerGuid() {
        Object[] c = CALLER.get();
        return c == null ? null : (String) c[0];
    }

    /** During a remote call: the caller's own server URL (null when it runs no server). */
    public static URL getCallerURL() {
        Object[] c = CALLER.get();
        return c == null ? null : (URL) c[1];
    }

    /** During a remote call: the user named in the URL the caller used (null when none). */
    public static String getCallerUser() {
        Object[] c = CALLER.get();
        return c == null ? null : (String) c[2];
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            path = path.startsWith("/") ? path.substring(1) : path;
            int slash = path.indexOf('/');
            String first = slash < 0 ? path : path.substring(0, slash);
            Integer port = routes.get(first);
            String name = !first.equals(guid) ? path : slash < 0 ? "" : path.substring(slash + 1);
            Target t = objects.get(name);
            if (port != null) {
                forward(ex, port);
            } else if (t != null && "POST".equals(ex.getRequestMethod())) {
                invoke(ex, t);
            } else if ("POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(404, -1);
            } else {
                resource(ex, name);
            }
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException e2) {
                // answer already started
            }
        } finally {
            ex.close();
        }
    }

    private void forward(HttpExchange ex, int port) throws IOException {
        URI uri = ex.getRequestURI();
        String method = ex.getRequestMethod();
        HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", port,
                uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setRequestMethod(method);
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            for (String v : h.getValue()) {
                c.addRequestProperty(h.getKey(), v);
            }
        }
        if ("POST".equals(method)) {
            c.setDoOutput(true);
            c.setChunkedStreamingMode(0);
            try (OutputStream out = c.getOutputStream()) {
                ex.getRequestBody().transferTo(out);
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        boolean head = "HEAD".equals(method);
        ex.sendResponseHeaders(code, head ? -1 : 0);
        if (in != null) {
            try (in) {
                if (!head) {
                    in.transferTo(ex.getResponseBody());
                }
            }
        }
    }

    private void resource(HttpExchange ex, String name) throws IOException {
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        InputStream in = name.isEmpty() || ctx == null ? null : ctx.getResourceAsStream(name);
        if (in == null && !name.isEmpty()) {
            in = ClassLoader.getSystemResourceAsStream(name);
        }
        for (File dir : dirs) {
            File f = new File(dir, name);
            if (in == null && !name.isEmpty() && f.isFile()) {
                in = new FileInputStream(f);
            }
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (in == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        try (InputStream body = in) {
            ex.sendResponseHeaders(200, head ? -1 : 0);
            if (!head) {
                body.transferTo(ex.getResponseBody());
            }
        }
    }

    private void invoke(HttpExchange ex, Target t) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String userInfo = auth == null || !auth.startsWith("Basic ") ? null
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        String callerUrl = ex.getRequestHeaders().getFirst(URL_HEADER);
        boolean ok = false;
        Object result;
        try {
            if (t.user != null && !(t.user + ":" + t.password).equals(userInfo)) {
                throw new PpAuthorizationException("wrong user or password for " + ex.getRequestURI());
            }
            ObjectInputStream in = new LoaderInputStream(ex.getRequestBody(), t.iface.getClassLoader());
            String methodName = (String) in.readObject();
            String[] types = (String[]) in.readObject();
            Object[] args = (Object[]) in.readObject();
            Method method = null;
            for (Method m : t.iface.getMethods()) {
                if (m.getName().equals(methodName) && Arrays.equals(typeNames(m), types)) {
                    method = m;
                }
            }
            if (method == null) {
                throw new PpException("no method " + methodName + " in " + t.iface.getName());
            }
            CALLER.set(new Object[] {ex.getRequestHeaders().getFirst(GUID_HEADER),
                callerUrl == null ? null : new URL(null, callerUrl, new padrmi.pp.Handler()),
                userInfo == null ? null : userInfo.split(":", 2)[0]});
            try {
                result = method.invoke(t.object, args);
                ok = true;
            } catch (InvocationTargetException e) {
                result = e.getCause();
            } finally {
                CALLER.remove();
            }
        } catch (Exception e) {
            result = e instanceof PpException ? e : new PpException("remote call failed: " + e, e);
        }
        byte[] answer;
        try {
            answer = serialize(ok, result);
        } catch (IOException e) {
            answer = serialize(false, new PpException("cannot send the answer: " + e));
        }
        ex.sendResponseHeaders(200, answer.length);
        ex.getResponseBody().write(answer);
    }

    private static String[] typeNames(Method m) {
        return Arrays.stream(m.getParameterTypes()).map(Class::getName).toArray(String[]::new);
    }

    private static byte[] serialize(Object... values) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(b)) {
            for (Object v : values) {
                out.writeObject(v);
            }
        }
        return b.toByteArray();
    }

    /** Resolves classes through the thread context class loader, then the given loader. */
    private static class LoaderInputStream extends ObjectInputStream {
        private final ClassLoader loader;

        LoaderInputStream(InputStream in, ClassLoader loader) throws IOException {
            super(in);
            this.loader = loader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            for (ClassLoader l : new ClassLoader[] {Thread.currentThread().getContextClassLoader(), loader}) {
                try {
                    if (l != null) {
                        return Class.forName(desc.getName(), false, l);
                    }
                } catch (ClassNotFoundException e) {
                    // try the next loader
                }
            }
            return super.resolveClass(desc);
        }
    }

    /** Sends each call on a proxy to the remote object at url. */
    private static class Stub implements InvocationHandler {
        private final URL url;
        private final Class<?> iface;

        Stub(URL url, Class<?> iface) {
            this.url = url;
            this.iface = iface;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals":
                        return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                                && toString().equals(Proxy.getInvocationHandler(args[0]).toString());
                    case "hashCode":
                        return toString().hashCode();
                    default:
                        return toString();
                }
            }
            Object[] answer = new Object[2];
            try {
                byte[] request = serialize(m.getName(), typeNames(m), args == null ? new Object[0] : args);
                HttpURLConnection c = (HttpURLConnection) new URL("http", url.getHost(), url.getPort(),
                        url.getFile()).openConnection();
                c.setConnectTimeout(CONNECT_TIMEOUT);
                c.setReadTimeout(0);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                // streaming mode keeps HttpURLConnection from sending a call twice
                c.setFixedLengthStreamingMode(request.length);
                if (url.getUserInfo() != null) {
                    c.setRequestProperty("Authorization", "Basic "
                            + Base64.getEncoder().encodeToString(url.getUserInfo().getBytes(StandardCharsets.UTF_8)));
                }
                Server s = defaultServer;
                String guid = s != null ? s.guid : System.getProperty("padrmi.guid");
                if (guid != null) {
                    c.setRequestProperty(GUID_HEADER, guid);
                }
                if (s != null) {
                    c.setRequestProperty(URL_HEADER, s.url.toString());
                }
                try (OutputStream out = c.getOutputStream()) {
                    out.write(request);
                }
                if (c.getResponseCode() != 200) {
                    throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
                }
                try (ObjectInputStream in = new LoaderInputStream(c.getInputStream(), iface.getClassLoader())) {
                    answer[0] = in.readObject();
                    answer[1] = in.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new PpException("remote call " + m.getName() + " to " + url + " failed: " + e, e);
            }
            if (!Boolean.TRUE.equals(answer[0])) {
                throw (Throwable) answer[1];
            }
            return answer[1];
        }

        @Override
        public String toString() {
            return iface.getName() + "@" + url;
        }
    }
}
