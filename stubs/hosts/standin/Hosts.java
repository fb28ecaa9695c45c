// Stand-in servers (stubs/hosts): HTTPS on 127.0.0.1:443, and on 203.0.113.7:443 for the upload host, which must
// resolve to a public address (the build puts that documentation address on lo), answers, by Host, for the desktop's
// server (pairing.example), its update host (update.example) and the shop platform (Shop); the platform's
// IM socket listens on 127.0.0.2:443 and STUN on UDP 3478 and 3479. The certificate is the one that the
// build makes with keytool and that the tests trust (javax.net.ssl.trustStore).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Hosts {
    /** What update.example serves at /updates/android-stable.json; null answers 404. */
    public static volatile String manifest;
    /** How many times the manifest was fetched. */
    public static final java.util.concurrent.atomic.AtomicInteger manifestServed = new java.util.concurrent.atomic.AtomicInteger();
    static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        HttpHandler handler = exchange -> {
            try {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
                if (host.equals("pairing.example")) Desktop.serve(exchange);
                else if (host.equals("update.example") && exchange.getRequestURI().getPath().equals("/updates/android-stable.json") && manifest != null) {
                    manifestServed.incrementAndGet(); reply(exchange, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8)); }
                else if (host.endsWith(".goofish.com") || host.equals("img.alicdn.com")) Shop.serve(exchange, host);
                else reply(exchange, 404, "text/plain", new byte[0]);
            } catch (Exception e) { reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
        };
        for (String address : new String[]{"127.0.0.1", "203.0.113.7"}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(tls)); server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", handler); server.start();
        }
        Shop.startIm(tls); Stun.start(3478); Stun.start(3479);
        started = true;
    }

    static byte[] body(HttpExchange exchange) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) { in.transferTo(out); }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange exchange, int code, JSONObject body) throws java.io.IOException {
        reply(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
