package com.zenrotro.phonelink;

import android.net.Network;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * Runs the desktop's commands on the shop's platform session: each command once, with its result
 * kept in the encrypted outbox until the control channel takes it, and keeps the IM socket open
 * while the computer and cellular are both up.
 */
final class MobileBusiness {
    static final class Failure extends Exception {
        final String code;
        Failure(String code, String message) { super(message); this.code = code; }
    }

    static final URL SITE = url("https://www.goofish.com/");
    static final URI IM = URI.create("wss://wss-goofish.dingtalk.com/");

    static String hex(byte[] value) { return PairingClient.hex(value); }

    /**
     * The platform's cookies, kept across restarts. A cookie without Domain is sent to its own
     * host only, and an expired one is dropped when read.
     */
    static final class Jar {
        final List<JSONObject> cookies = new ArrayList<>();

        synchronized String header(URL url) {
            String host = url.getHost().toLowerCase(Locale.ROOT), path = url.getPath().isEmpty() ? "/" : url.getPath();
            StringBuilder out = new StringBuilder(); long now = System.currentTimeMillis();
            cookies.removeIf(item -> item.optLong("expires") > 0 && item.optLong("expires") <= now);
            for (JSONObject item : cookies) {
                String domain = item.optString("domain");
                if (!(host.equals(domain) || !item.optBoolean("host_only") && host.endsWith("." + domain)) || !path.startsWith(item.optString("path"))) continue;
                if (out.length() > 0) out.append("; ");
                out.append(item.optString("name")).append('=').append(item.optString("value"));
            }
            return out.toString();
        }

        /**
         * Takes every Set-Cookie header. A Domain that the URL's host is not inside is refused,
         * and Max-Age 0 or a past Expires removes the cookie.
         */
        synchronized void accept(URL url, Map<String, List<String>> headers) throws Exception {
            String host = url.getHost().toLowerCase(Locale.ROOT);
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String raw : header.getValue()) for (HttpCookie cookie : HttpCookie.parse(raw)) {
                    String domain = cookie.getDomain() == null ? host : cookie.getDomain().toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
                    if (!host.equals(domain) && !host.endsWith("." + domain)) continue;
                    String path = cookie.getPath() == null ? "/" : cookie.getPath();
                    cookies.removeIf(item -> item.optString("name").equals(cookie.getName()) && item.optString("domain").equals(domain) && item.optString("path").equals(path));
                    if (cookie.getMaxAge() == 0) continue;
                    cookies.add(new JSONObject().put("name", cookie.getName()).put("value", cookie.getValue()).put("domain", domain)
                            .put("path", path).put("host_only", cookie.getDomain() == null)
                            .put("expires", cookie.getMaxAge() < 0 ? 0 : System.currentTimeMillis() + cookie.getMaxAge() * 1000L));
                }
            }
        }
    }

    final LinkService service;
    final AgentVault vault;
    final AgentJournal journal;
    final Jar permanent = new Jar();
    final File session;
    volatile String ua = "";
    volatile WebSocketClient socket;
    volatile boolean imReady = false, closing = false;
    volatile String lease = "";
    volatile long socketStarted = 0;

    /**
     * The journal is scoped to the link's room. A saved session that can't be read is left
     * behind, and the platform session starts empty.
     */
    MobileBusiness(LinkService service) throws Exception {
        this.service = service; vault = new AgentVault(service); journal = new AgentJournal(service, vault);
        journal.setScope(service.config.getString("room")); session = new File(service.getFilesDir(), "agent-business.enc");
        try {
            JSONObject saved = new JSONObject(vault.decrypt(new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8)));
            ua = saved.optString("ua"); JSONArray items = saved.getJSONArray("cookies");
            for (int i = 0; i < items.length(); i++) permanent.cookies.add(items.getJSONObject(i));
        } catch (Exception ignored) {}
    }

    synchronized void save() throws Exception {
        JSONArray items; synchronized (permanent) { items = new JSONArray(permanent.cookies); }
        byte[] sealed = vault.encrypt(new JSONObject().put("ua", ua).put("cookies", items).toString()).getBytes(StandardCharsets.UTF_8);
        File temp = new File(session.getParentFile(), session.getName() + ".next");
        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(sealed); out.getFD().sync(); }
        if (!temp.renameTo(session)) throw new Failure("PHONE_STORAGE", "手机会话保存失败");
    }

    /**
     * A known id replays its stored result and a changed command under a known id is refused,
     * so nothing runs twice. Every answer goes out through the outbox.
     */
    void handle(JSONObject command) {
        String id = command.optString("id"), operation = command.optString("operation"); JSONObject result;
        try {
            journal.checkFingerprint(command); result = journal.previous(id);
            if (result == null) {
                journal.begin(command);
                try { result = new JSONObject().put("type", "result").put("id", id).put("operation", operation).put("ok", true).put("data", run(operation, command.getJSONObject("args"))); }
                catch (Exception e) { result = failed(id, operation, e); }
                journal.finish(id, result);
            }
        } catch (Exception e) { result = failed(id, operation, e); }
        try { journal.enqueue(id, result); } catch (Exception ignored) {}
        flush();
    }

    static JSONObject failed(String id, String operation, Exception e) {
        try {
            return new JSONObject().put("type", "result").put("id", id).put("operation", operation).put("ok", false).put("error", new JSONObject()
                    .put("code", e instanceof Failure ? ((Failure)e).code : "PHONE_COMMAND_FAILED").put("message", e.getMessage() == null ? "手机执行指令失败" : e.getMessage()));
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    Object run(String operation, JSONObject args) throws Exception {
        switch (operation) {
            case "system.status": return service.info("status").put("im_ready", imReady).put("lease", lease);
            case "session.open": {
                // The new cookies take effect on the next socket, so the open one is dropped.
                List<String> cookies = new ArrayList<>(); JSONArray raw = args.getJSONArray("cookies");
                for (int i = 0; i < raw.length(); i++) cookies.add(raw.getString(i));
                Map<String, List<String>> headers = new HashMap<>(); headers.put("Set-Cookie", cookies);
                permanent.accept(SITE, headers); ua = args.optString("ua", ua); save();
                WebSocketClient current = socket; if (current != null) drop(current);
                return new JSONObject().put("cookies", !permanent.header(SITE).isEmpty());
            }
            case "message.send": {
                ReplyImageUpload.ready(this, args); JSONObject frame = args.getJSONObject("frame"); ReplyImageUpload.validateFrame(frame);
                socket.send(frame.toString()); return new JSONObject().put("sent", true);
            }
            case "image.upload": return ReplyImageUpload.upload(this, args);
            case "shop.profile": return profile(args.getString("account_id"), args.optString("display_name"));
            default: throw new Failure("UNSUPPORTED_OPERATION", "手机不支持该操作");
        }
    }

    /**
     * The stored profile is kept while it matches and is not due; otherwise the avatar is fetched
     * again and must be a single-frame image.
     */
    JSONObject profile(String account, String displayName) throws Exception {
        long now = System.currentTimeMillis() / 1000; String name = ShopProfilePolicy.name(displayName);
        JSONObject stored = AgentProfile.read(service, vault);
        if (!ShopProfilePolicy.matches(stored.optString("account_id"), stored.optString("display_name"), account, name) || ShopProfilePolicy.due(now, stored.optLong("updated_at"))) {
            byte[] image = avatar(AvatarFetchPolicy.initial(account));
            try { AgentImageFormat.requireStatic(image); } catch (AgentImageFormat.Invalid e) { throw new Failure("AVATAR_INVALID", "店铺头像不是静态图片：" + e.reason); }
            stored = new JSONObject().put("v", 1).put("account_id", account).put("room", service.config.getString("room")).put("display_name", name)
                    .put("avatar_base64", Base64.encodeToString(image, Base64.NO_WRAP)).put("updated_at", now);
            AgentProfile.write(service, vault, stored);
        }
        return new JSONObject().put("account_id", account).put("display_name", stored.optString("display_name")).put("updated_at", stored.optLong("updated_at"));
    }

    /**
     * Over cellular only, following at most three redirects, each checked by AvatarFetchPolicy.
     * The body is capped so its base64 fits the profile's 140,000 characters.
     */
    byte[] avatar(String url) throws Exception {
        for (int hop = 0; ; hop++) {
            Network cellular = service.cellular;
            if (cellular == null || !service.cellReady()) throw new Failure("PLATFORM_NETWORK", "手机移动网络未就绪，未读取店铺头像");
            HttpURLConnection http = (HttpURLConnection) cellular.openConnection(new URL(url));
            try {
                http.setConnectTimeout(12000); http.setReadTimeout(15000); http.setInstanceFollowRedirects(false);
                if (!ua.isEmpty()) http.setRequestProperty("User-Agent", ua);
                int code = http.getResponseCode();
                if (code >= 300 && code < 400) {
                    if (hop == 3) throw new Failure("AVATAR_REDIRECT", "店铺头像跳转次数过多");
                    url = AvatarFetchPolicy.redirect(url, http.getHeaderField("Location")); continue;
                }
                if (code != 200) throw new Failure("PLATFORM_RESPONSE", "店铺头像读取失败");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = http.getInputStream()) { byte[] chunk = new byte[8192];
                    for (int read; (read = input.read(chunk)) != -1; ) { body.write(chunk, 0, read); if (body.size() > 105_000) throw new Failure("AVATAR_TOO_LARGE", "店铺头像超过手机上限"); } }
                return body.toByteArray();
            } finally { http.disconnect(); }
        }
    }

    /**
     * Urgent results (priority 1) go before status results; a row leaves the outbox only once
     * the channel took it.
     */
    synchronized void flush() {
        DataChannel channel = service.control;
        if (channel == null || channel.state() != DataChannel.State.OPEN) return;
        try {
            for (int priority = 1; priority >= 0; priority--)
                for (Map<String, JSONObject> batch; !(batch = journal.outgoing(priority)).isEmpty(); )
                    for (Map.Entry<String, JSONObject> item : batch.entrySet()) { if (!service.sendText(channel, item.getValue())) return; journal.sent(item.getKey()); }
        } catch (Exception ignored) {}
    }

    /**
     * Called from the service's poll. The socket is wanted while the computer holds its lease,
     * cellular is up and a platform session exists; one that is not wanted, or not open after
     * the stall window, is closed, and a new one waits until the old one has closed. A failure
     * here never stops the service's poll.
     */
    void poll() {
        try {
            flush(); journal.pruneHeartbeats();
            WebSocketClient current = socket;
            boolean wanted = service.pcReady() && service.cellReady() && !permanent.header(SITE).isEmpty();
            if (AgentLoopPolicy.restart(wanted, current != null, closing)) connect();
            else if (current != null && (!wanted || !current.isOpen() && AgentLoopPolicy.staleControl(System.currentTimeMillis(), socketStarted))) drop(current);
        } catch (Exception ignored) {}
    }

    static URL url(String value) { try { return new URL(value); } catch (Exception e) { throw new IllegalArgumentException(e); } }

    void connect() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", permanent.header(SITE)); headers.put("User-Agent", ua); headers.put("Origin", "https://www.goofish.com");
        socketStarted = System.currentTimeMillis();
        WebSocketClient client = new WebSocketClient(IM, headers) {
            @Override public void onOpen(ServerHandshake handshake) {
                if (socket != this) return; byte[] fresh = new byte[16]; new SecureRandom().nextBytes(fresh); lease = hex(fresh); imReady = true; }
            @Override public void onMessage(String message) {}
            @Override public void onMessage(ByteBuffer bytes) {}
            @Override public void onClose(int code, String reason, boolean remote) { if (socket == this) { socket = null; imReady = false; lease = ""; } closing = false; }
            @Override public void onError(Exception error) {}
        };
        socket = client; client.connect();
    }

    void drop(WebSocketClient current) {
        if (socket == current) { socket = null; imReady = false; lease = ""; }
        closing = true; current.close();
    }

    void close() { WebSocketClient current = socket; if (current != null) drop(current); journal.close(); }
}
