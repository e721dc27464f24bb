/*
 * Opens a PKCS12 key store as the TLS identity and sends every path to one dispatcher, which
 * strips the port from the Host header, records the request, runs the handler whose
 * host-plus-prefix key is the longest match, or otherwise answers 404 with no body, and always
 * closes the exchange afterwards.
 */
package stubs.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside HTTPS services the app names (update, report, saver and download
 * hosts, the weather and quote services). It serves on 127.0.0.1 (port 443 unless
 * stubs.https.port says otherwise); the JVM's -Djdk.net.hosts.file (stubs/hosts) points those
 * names at this machine, and its certificate, made by the build with keytool, is the only one
 * the test JVM trusts. Routes are set by the start or a test: each answers from the data it is
 * given, nothing is canned here. Every request is recorded as "HOST METHOD PATH?QUERY".
 */
public final class StandInHttps implements AutoCloseable {
    private final HttpsServer server;
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private StandInHttps(HttpsServer server) {
        this.server = server;
    }

    public static StandInHttps start() throws Exception {
        String store = System.getProperty("stubs.tls.keystore", "target/stand-in.p12");
        char[] password = System.getProperty("stubs.tls.password", "stand-in").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        int port = Integer.getInteger("stubs.https.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StandInHttps standIn = new StandInHttps(server);
        server.createContext("/", standIn::dispatch);
        server.start();
        return standIn;
    }

    /** Answers requests to host whose path starts with prefix; the longest prefix wins. */
    public StandInHttps route(String host, String prefix, HttpHandler handler) {
        routes.put(host + prefix, handler);
        return this;
    }

    /** A route that always answers status with body. */
    public StandInHttps serve(String host, String prefix, int status, byte[] body) {
        return route(host, prefix, exchange -> reply(exchange, status, body));
    }

    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(host + " " + exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        String best = null;
        for (String key : routes.keySet())
            if ((host + path).startsWith(key) && (best == null || key.length() > best.length())) best = key;
        try {
            if (best == null) reply(exchange, 404, new byte[0]);
            else routes.get(best).handle(exchange);
        } finally {
            exchange.close();
        }
    }

    @Override public void close() {
        server.stop(0);
    }
}
