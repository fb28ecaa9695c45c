// Stand-in for the shop platform (stubs/hosts): the image upload (stream-upload.goofish.com), the avatar
// look-up that redirects to the CDN (api.goofish.com), the CDN itself (img.alicdn.com), which serves what
// was stored or makes a JPEG for an avatar id, and the IM WebSocket (wss-goofish.dingtalk.com on
// 127.0.0.2:443), which takes only connections that carry cookies and records each frame it receives.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public final class Shop {
    /** CDN paths and their bytes. */
    public static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** Avatar ids whose look-up redirects somewhere else than the CDN. */
    public static final Map<String, String> redirects = new ConcurrentHashMap<>();
    /** Frames that the IM socket received, and the Cookie of each connection. */
    public static final List<String> frames = new CopyOnWriteArrayList<>(), sessions = new CopyOnWriteArrayList<>();

    static void serve(HttpExchange exchange, String host) throws Exception {
        String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getQuery());
        if (host.equals("stream-upload.goofish.com") && path.equals("/api/upload.api")) {
            byte[] body = Hosts.body(exchange);
            String type = exchange.getRequestHeaders().getFirst("Content-Type"), boundary = type.substring(type.indexOf("boundary=") + 9);
            if (exchange.getRequestHeaders().getFirst("Cookie") == null) { Hosts.json(exchange, 200, new JSONObject().put("success", false)); return; }
            int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0) + 4, end = indexOf(body, ("\r\n--" + boundary + "--").getBytes(StandardCharsets.US_ASCII), start);
            byte[] file = java.util.Arrays.copyOfRange(body, start, end);
            String name = "/imgextra/" + Desktop.hex(MessageDigest.getInstance("SHA-256").digest(file)).substring(0, 32) + ".jpg"; images.put(name, file);
            exchange.getResponseHeaders().add("Set-Cookie", "cna=" + Desktop.hex(8) + "; Domain=.goofish.com; Path=/; Max-Age=86400");
            Hosts.json(exchange, 200, new JSONObject().put("success", true).put("object", new JSONObject().put("url", "https://img.alicdn.com" + name))); return;
        }
        if (host.equals("api.goofish.com") && path.equals("/m/userAvatar.action")) {
            String id = query.replaceFirst("^id=([0-9]+).*", "$1");
            exchange.getResponseHeaders().set("Location", redirects.getOrDefault(id, "https://img.alicdn.com/avatar/" + id + ".jpg"));
            Hosts.reply(exchange, 302, "text/plain", new byte[0]); return;
        }
        byte[] image = images.get(path);
        if (image == null && path.matches("/avatar/[0-9]+\\.jpg")) image = jpeg(path.hashCode());
        if (host.equals("img.alicdn.com") && image != null) Hosts.reply(exchange, 200, "image/jpeg", image);
        else Hosts.reply(exchange, 404, "text/plain", new byte[0]);
    }

    /** A 120 × 120 JPEG in a colour taken from the number. */
    public static byte[] jpeg(int seed) throws Exception {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 120; y++) image.setRGB(x, y, new Color(seed * 37 & 255, seed * 91 & 255, 160).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(image, "jpg", out); return out.toByteArray();
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        outer: for (int i = from; i <= data.length - part.length; i++) { for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer; return i; }
        return -1;
    }

    /**
     * The socket server speaks plain ws on 127.0.0.2:8080; TLS ends in front of it on 443, on blocking
     * sockets, each connection piped through both ways.
     */
    static void startIm(SSLContext tls) throws Exception {
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.2", 8080)) {
            @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
                String cookie = handshake.getFieldValue("Cookie");
                if (cookie.isEmpty()) socket.close(1008, "login required"); else sessions.add(cookie);
            }
            @Override public void onMessage(WebSocket socket, String message) { frames.add(message); }
            @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {}
            @Override public void onError(WebSocket socket, Exception error) {}
            @Override public void onStart() {}
        };
        server.setReuseAddr(true); server.start();
        ServerSocket front = tls.getServerSocketFactory().createServerSocket(); front.setReuseAddress(true); front.bind(new InetSocketAddress("127.0.0.2", 443));
        daemon(() -> { while (true) try { Socket outside = front.accept(), inside = new Socket("127.0.0.2", 8080); pipe(outside, inside); pipe(inside, outside); } catch (IOException ignored) {} });
    }

    static void pipe(Socket from, Socket to) {
        daemon(() -> { try (from; to) { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException ignored) {} });
    }

    static void daemon(Runnable task) { Thread thread = new Thread(task, "shop-im"); thread.setDaemon(true); thread.start(); }
}
