package com.zenrivio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * Stand-in for the app's cloud servers (not served; see the README): one JDK HttpServer on port 80
 * and one HttpsServer on 443 (key made by build/stand-in-keys.sh) answer every host that
 * stubs/server/hosts maps to this machine. A request goes to the handler routed for its host and
 * the longest matching path prefix (stubs/server/routes/*.routes, or route()); unanswered, a GET
 * or POST gets the data file stubs/server/data/&lt;host&gt;&lt;path&gt;, else a GET gets 404 and a POST
 * an empty 200. Every call is kept: calls() and posted() read them back.
 * Started once per JVM by StandInRunner (tests) or main (a try by hand).
 */
public final class StandInServer {

    public static final File DIR = new File(System.getProperty("standin.dir", "stubs/server"));
    private static final File KEYSTORE = new File(System.getProperty("standin.keystore", "target/stand-in/server.p12"));
    private static final char[] PASSWORD = "standin".toCharArray();

    private static boolean started;
    private static boolean log;
    private static final List<Route> routes = new CopyOnWriteArrayList<>();
    private static final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private static final List<Call> calls = new CopyOnWriteArrayList<>();

    private static final class Route {
        final String host;
        final String prefix;
        final Handler handler;

        Route(String host, String prefix, Handler handler) {
            this.host = host;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    private StandInServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        loadRoutes();
        InetAddress loopback = address();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StandInServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        started = true;
    }

    /** The address the tests' hosts file (jdk.net.hosts.file) maps the names to, else loopback. */
    private static InetAddress address() throws IOException {
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null) {
            for (String line : Files.readAllLines(new File(hostsFile).toPath())) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 1 && !fields[0].startsWith("#")) {
                    return InetAddress.getByName(fields[0]);
                }
            }
        }
        return InetAddress.getLoopbackAddress();
    }

    /** Routes requests for host ("*": any) whose path starts with pathPrefix to handler. */
    public static void route(String host, String pathPrefix, Handler handler) {
        routes.add(0, new Route(host.toLowerCase(), pathPrefix, handler));
    }

    /** The handler of this class that the routes files made, or null. */
    public static <T extends Handler> T handler(Class<T> type) {
        return type.cast(handlers.get(type.getName()));
    }

    /** Every call so far to host whose path starts with pathPrefix, oldest first. */
    public static List<Call> calls(String host, String pathPrefix) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.host.equals(host) && call.path.startsWith(pathPrefix)) {
                found.add(call);
            }
        }
        return found;
    }

    /** The POST and PUT calls among calls(host, pathPrefix). */
    public static List<Call> posted(String host, String pathPrefix) {
        List<Call> found = calls(host, pathPrefix);
        found.removeIf(call -> !call.method.equals("POST") && !call.method.equals("PUT"));
        return found;
    }

    /** The data file for host and path (which may not exist). */
    public static File dataFile(String host, String path) {
        return new File(new File(new File(DIR, "data"), host), path);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Call call;
        try (InputStream in = exchange.getRequestBody()) {
            call = new Call(exchange, in.readAllBytes());
        }
        calls.add(call);
        try {
            Route best = null;
            for (Route route : routes) {
                if ((route.host.equals("*") || route.host.equals(call.host)) && call.path.startsWith(route.prefix)
                        && (best == null || route.prefix.length() > best.prefix.length())) {
                    best = route;
                }
            }
            if (best != null) {
                best.handler.handle(call);
            }
            if (!call.replied()) {
                File file = dataFile(call.host, call.path);
                if (!call.path.contains("..") && file.isFile()) {
                    call.reply(200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else if (call.method.equals("GET")) {
                    call.reply(404, "text/plain", new byte[0]);
                } else {
                    call.reply(200, "text/plain", new byte[0]);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            call.reply(500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            exchange.close();
            if (log) {
                System.out.println(call + (call.body.length > 0 ? " " + call.text() : ""));
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    /** Each line of stubs/server/routes/*.routes: host (or *), path prefix, handler class. */
    private static void loadRoutes() throws IOException {
        File[] files = new File(DIR, "routes").listFiles((dir, name) -> name.endsWith(".routes"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 3 || fields[0].startsWith("#")) {
                    continue;
                }
                Handler handler = handlers.computeIfAbsent(fields[2], StandInServer::newHandler);
                route(fields[0], fields[1], handler);
            }
        }
    }

    private static Handler newHandler(String className) {
        try {
            return (Handler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stand-in handler " + className, e);
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            // Conscrypt's TLS: the JDK's own fails once Robolectric puts Conscrypt first among the
            // providers (its named groups no longer initialize).
            SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("stand-in key " + KEYSTORE + " (made by build/stand-in-keys.sh)", e);
        }
    }

    /** A try by hand (as root, from the project root, after mvn test-compile; see the README). */
    public static void main(String[] args) throws Exception {
        log = true;
        start();
        System.out.println("stand-in server on 80 and 443; data from " + new File(DIR, "data").getAbsolutePath());
        Thread.currentThread().join();
    }
}
