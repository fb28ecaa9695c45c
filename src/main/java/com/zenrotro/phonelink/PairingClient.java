/*
 * Turns user input into a verified link string over mobile data. accepts and qr recognise three
 * input shapes: a ready YDP2 link, an 8-digit short code, or an https QR URL whose fragment
 * carries the code and a proof key. resolve picks a cellular network and keeps a device id in
 * preferences. It then either claims the short code with a fresh RSA key and polls until the
 * computer approves, or redeems the QR code with a hash of its proof key. Both paths decrypt
 * through PairingCrypto and require the link's server to match the one contacted.
 */
package com.zenrotro.phonelink;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PairingClient {
    interface Progress { void show(String text); }
    static final String DEFAULT_SERVER = "https://pairing.example";

    /**
     * un64 decodes URL-safe Base64, while b64 emits the standard alphabet without line breaks.
     */
    static byte[] un64(String value) { return Base64.decode(value, Base64.URL_SAFE|Base64.NO_WRAP); }
    static String b64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Masking with 255 keeps each byte to two digits, e.g. -1 becomes ff rather than ffffffff.
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }
    /**
     * Drops whitespace and hyphens, so "1234 5678" and "1234-5678" both reduce to an 8-digit code.
     */
    static String digits(String value) { return value.replaceAll("[\\s-]", ""); }
    static boolean accepts(String value) {
        try {
            if (value.startsWith("YDP2.")) { LinkService.parse(value); return true; }
            if (digits(value).matches("[0-9]{8}")) return true;
            // Anything else is accepted only if qr parses it; any exception makes accepts return
            // false.
            qr(value); return true;
        } catch (Exception ignored) { return false; }
    }
    static URL qr(String value) throws Exception {
        URL url = new URL(value);
        // The accepted shape is https on the default port, with no user info or query, path /p,
        // and a fragment of 8 digits, a dot and 43 URL-safe Base64 characters (32 bytes once
        // decoded).
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getPort() != -1 ||
                !"/p".equals(url.getPath()) || url.getQuery() != null ||
                url.getRef() == null || !url.getRef().matches("[0-9]{8}\\.[A-Za-z0-9_-]{43}"))
            throw new IOException("INVALID_QR");
        return url;
    }

    static JSONObject request(Network network, String server, String path, String id, String token, JSONObject body)
            throws Exception {
        HttpURLConnection http = (HttpURLConnection)network.openConnection(new URL(server + path));
        // Redirects are not followed, so a 3xx response counts as a non-200 failure below.
        http.setConnectTimeout(8000); http.setReadTimeout(8000); http.setInstanceFollowRedirects(false);
        http.setRequestProperty("X-Device-ID", id);
        // The bearer token is sent only when one is given; the claim and redeem calls pass null.
        if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                http.setRequestMethod("POST"); http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json"); byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
                http.setFixedLengthStreamingMode(raw.length);
                try (OutputStream out = http.getOutputStream()) { out.write(raw); }
            }
            int code = http.getResponseCode();
            // Any status other than 200 throws a user-facing message; 429, 409 and 410 get
            // specific texts and the rest share a generic one.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException(code == 429 ? "操作太频繁，请稍后再试" :
                    code == 409 ? "配对码已使用，或通道已绑定另一台手机" : code == 410 ? "配对码已过期，请在电脑原通道刷新" : "配对未完成，请核对配对码与服务器");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            try (InputStream input = http.getInputStream()) {
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Reading stops with an error once more than 16000 bytes have arrived.
                    response.write(buffer, 0, read); if (response.size() > 16000) throw new IOException("PAIRING_RESPONSE_TOO_LARGE");
                }
            }
            return new JSONObject(response.toString("UTF-8"));
        } finally { http.disconnect(); }
    }

    static String decrypt(String ciphertext, byte[] key, String aad) throws Exception {
        // Parsing the decrypted text rejects anything that is not a valid link before it is
        // returned.
        String link = PairingCrypto.open(ciphertext, key, aad); LinkService.parse(link); return link;
    }

    static String resolve(Context context, String input, Progress progress) throws Exception {
        // A full YDP2 link needs no network; it is only validated.
        if (input.startsWith("YDP2.")) { LinkService.parse(input); return input; }
        // The server comes from the last successful pairing, or DEFAULT_SERVER otherwise; a QR
        // code replaces it with the QR's host.
        String server = context.getSharedPreferences("link", Context.MODE_PRIVATE).getString("pairing_server", DEFAULT_SERVER), code; byte[] proofKey = null;
        code = digits(input);
        if (!code.matches("[0-9]{8}")) {
            URL qr = qr(input); server = "https://" + qr.getHost();
            // A fragment such as 12345678.<key> splits into the code and the 32-byte proof key;
            // proofKey staying null marks the short-code path.
            String[] parts = qr.getRef().split("\\."); code = parts[0]; proofKey = un64(parts[1]);
        }
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        CountDownLatch ready = new CountDownLatch(1); Network[] selected = {null};
        NetworkCallback callback = new NetworkCallback() { public void onAvailable(Network network) { selected[0] = network; ready.countDown(); } };
        manager.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
        try {
            String link;
            progress.show("正在使用手机流量获取配对…");
            if (!ready.await(12, TimeUnit.SECONDS)) throw new IOException("请开启手机移动数据后重试");
            Network network = selected[0]; SharedPreferences identity = context.getSharedPreferences("agent-device", Context.MODE_PRIVATE);
            // The device id is read from agent-device, then from the device entry in the link
            // preferences, or newly generated, and is sent with every request.
            String device = identity.getString("device", context.getSharedPreferences("link", Context.MODE_PRIVATE).getString("device",""));
            if (device.isEmpty()) device = UUID.randomUUID().toString();
            // commit writes synchronously; a failed save aborts pairing rather than continuing
            // with an id that did not persist.
            if (!identity.edit().putString("device", device).commit()) throw new IOException("设备标识保存失败");
            if (proofKey == null) {
                // The short-code path makes a new 2048-bit RSA key pair for each attempt; the
                // server receives the public half, and only the private half can unwrap the
                // returned key.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); generator.initialize(2048);
                KeyPair keys = generator.generateKeyPair(); byte[] publicKey = keys.getPublic().getEncoded();
                String verification = PairingCrypto.verification(publicKey);
                JSONObject requested = request(network, server, "/v1/pairings/claim", device, null,
                        new JSONObject().put("code", code).put("public_key", b64(publicKey)));
                String requestId = requested.getString("id"), token = requested.getString("token");
                // The user compares this code with the one the computer shows before approving.
                progress.show("核对码：" + verification + "\n请在电脑配对窗口确认相同核对码");
                // Polls every 1.5 seconds for up to 120 seconds, about 80 polls; any failed
                // request throws and ends the loop.
                long deadline = SystemClock.elapsedRealtime() + 120_000; link = null;
                while (SystemClock.elapsedRealtime() < deadline) {
                    Thread.sleep(1500);
                    JSONObject status = request(network, server, "/v1/pairings/requests/" + requestId, device, token, null);
                    if ("APPROVED".equals(status.optString("state"))) {
                        byte[] key = PairingCrypto.unwrap(status.getString("wrapped_key"), keys.getPrivate());
                        // The request id serves as AAD, binding the ciphertext to this claim.
                        link = decrypt(status.getString("ciphertext"), key, requestId); break;
                    }
                }
                if (link == null) throw new IOException("等待电脑确认超时，请重新输入短码");
            } else {
                JSONObject redeemed = request(network, server, "/v1/pairings/redeem", device, null,
                        new JSONObject().put("code", code).put("proof", hex(MessageDigest.getInstance("SHA-256").digest(proofKey))));
                link = decrypt(redeemed.getString("ciphertext"), proofKey, "YDP3-QR");
            }
            // The link must name the same server that served the pairing.
            if (!LinkService.parse(link).getString("server").equals(server))
                throw new IOException("配对服务器不匹配");
            // Saved only after success, so the next short code goes to this server.
            context.getSharedPreferences("link", Context.MODE_PRIVATE).edit().putString("pairing_server", server).commit();
            return link;
        } finally { manager.unregisterNetworkCallback(callback); }
    }
}
