/*
 * Tests the phone's business commands end to end over the link that LinkedPhone brings online.
 * run() posts a command JSON with an id through room.command, then polls room.control for "result"
 * messages with that id, so repeated sends of one id are read back by position. session() must run
 * before message.send or image.upload, because it returns the lease those commands require.
 * frame(), upload(), png() and webp() build inputs, and error() checks a refusal's code; the last
 * test calls the image, avatar-address and shop-name policies directly rather than through
 * commands.
 */
package com.zenrotro.phonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Shop;

@RunWith(RobolectricTestRunner.class)
public class BusinessTest extends LinkedPhone {
    /**
     * Counter for generated ids; pre-incremented in run(operation, args), so ids run cmd-1, cmd-2,
     * … and differ from fixed ids such as "status-1".
     */
    int sequence;

    /** Sends a command as the desktop does and waits for its n-th result. */
    JSONObject run(String id, String operation, JSONObject args, int nth) throws Exception {
        // The command goes in as the desktop sends it; its answer arrives later in room.control,
        // not as a return value.
        room.command(new JSONObject().put("id", id).put("operation", operation).put("args", args));
        // nth counts every result for this id, so the second send of "status-1" waits for 2
        // because the first send's result is still in the list.
        Phone.until(() -> results(id).size() >= nth, 20_000);
        return results(id).get(nth - 1);
    }
    /**
     * A fresh id each call, so only the first result is awaited and no replay is involved.
     */
    JSONObject run(String operation, JSONObject args) throws Exception { return run("cmd-" + ++sequence, operation, args, 1); }
    /**
     * A message must be type "result" and carry exactly this id; other control traffic is ignored.
     */
    List<JSONObject> results(String id) { return room.control.stream().filter(m -> "result".equals(m.optString("type")) && id.equals(m.optString("id"))).collect(Collectors.toList()); }

    /** Opens the platform session and waits for the IM socket; returns its lease. */
    String session() throws Exception {
        // Counted first so the wait below needs a new session, not one left from an earlier call.
        int before = Shop.sessions.size();
        // Cookies arrive as Set-Cookie style strings with Domain, Path and Secure attributes.
        assertTrue(run("session.open", new JSONObject().put("ua", "Mozilla/5.0 test").put("cookies", new JSONArray()
                .put("unb=2088001; Domain=.goofish.com; Path=/").put("_m_h5_tk=abc; Domain=.goofish.com; Path=/; Secure"))).getBoolean("ok"));
        Phone.until(() -> Shop.sessions.size() > before, 15_000);
        // Only name=value pairs reach the platform, joined by "; " in the given order:
        // "unb=2088001; Domain=…; Path=/" contributes just "unb=2088001".
        assertEquals("unb=2088001; _m_h5_tk=abc", Shop.sessions.get(Shop.sessions.size() - 1));
        // The status is read only after the socket reports ready, so im_ready must be true there.
        Phone.until(() -> service.get().business.imReady, 5_000);
        JSONObject status = run("system.status", new JSONObject()).getJSONObject("data");
        assertTrue(status.getBoolean("im_ready")); return status.getString("lease");
    }

    /**
     * The message frame carries the content as its JSON text, encoded UTF-8 then Base64, under
     * body[0].content.custom.data.
     */
    static JSONObject frame(JSONObject content) throws Exception {
        return new JSONObject().put("body", new JSONArray().put(new JSONObject().put("content", new JSONObject().put("custom",
                new JSONObject().put("data", Base64.getEncoder().encodeToString(content.toString().getBytes(StandardCharsets.UTF_8)))))));
    }

    static void error(JSONObject result, String code) throws Exception {
        // Both assertions use the whole result as their message, so a failure shows what actually
        // came back.
        assertEquals(result.toString(), false, result.getBoolean("ok")); assertEquals(result.toString(), code, result.getJSONObject("error").getString("code"));
    }

    @Test public void statusRunsOnceReplaysAndRefusesChangedArgs() throws Exception {
        // The phase comes from the online link set up before each test.
        JSONObject first = run("status-1", "system.status", new JSONObject(), 1);
        assertEquals("ONLINE", first.getJSONObject("data").getString("phase"));
        // The same id with the same arguments must give a second result equal as text to the
        // first: the stored reply comes back.
        assertEquals(first.toString(), run("status-1", "system.status", new JSONObject(), 2).toString());
        // The same id with changed arguments is the third result for it and must be refused, not
        // replayed.
        error(run("status-1", "system.status", new JSONObject().put("verbose", true), 3), "COMMAND_CONFLICT");
        // An operation the phone does not know.
        error(run("wipe.phone", new JSONObject()), "UNSUPPORTED_OPERATION");
    }

    @Test public void sessionOpensSocketAndSendsOneTextFrame() throws Exception {
        String lease = session();
        // contentType 1 with a text body.
        JSONObject text = frame(new JSONObject().put("contentType", 1).put("text", new JSONObject().put("text", "您好，在的")));
        assertTrue(run("message.send", new JSONObject().put("lease", lease).put("frame", text)).getBoolean("ok"));
        // Shop.frames records frames as their JSON text; the sent frame must appear unchanged.
        Phone.until(() -> Shop.frames.contains(text.toString()), 5_000);
        JSONObject pic = new JSONObject().put("url", "https://img.alicdn.com/a.jpg").put("width", 10).put("height", 10);
        // A contentType 2 frame with two pictures, which must be refused.
        JSONObject two = frame(new JSONObject().put("contentType", 2).put("image", new JSONObject().put("pics", new JSONArray().put(pic).put(pic))));
        error(run("message.send", new JSONObject().put("lease", lease).put("frame", two)), "UNSUPPORTED_OPERATION");
        // Any lease other than the one session() returned is refused as IM not ready.
        error(run("message.send", new JSONObject().put("lease", "stale").put("frame", text)), "IM_NOT_READY");
        // Exactly one copy of the text frame reached the socket, so neither refusal sent it again.
        assertEquals(1, Shop.frames.stream().filter(text.toString()::equals).count());
    }

    @Test public void imageUploadTakesJpegOnly() throws Exception {
        // The reply reports 120 by 120 for the JPEG from Shop.jpeg(7).
        String lease = session(); byte[] jpeg = Shop.jpeg(7);
        JSONObject data = run("image.upload", upload(lease, jpeg)).getJSONObject("data");
        assertTrue(data.getString("url").startsWith("https://img.alicdn.com/imgextra/"));
        assertEquals(120, data.getInt("width")); assertEquals(120, data.getInt("height"));
        // The reply's sha256 must be the hex SHA-256 of the exact bytes sent.
        assertEquals(PairingClient.hex(MessageDigest.getInstance("SHA-256").digest(jpeg)), data.getString("sha256"));
        // A valid 20×20 PNG written by ImageIO; the expected refusal is PLATFORM_RESPONSE.
        ByteArrayOutputStream png = new ByteArrayOutputStream(); ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        error(run("image.upload", upload(lease, png.toByteArray())), "PLATFORM_RESPONSE");
    }

    /**
     * The SHA-256 is computed over the raw image bytes, not over the Base64 text.
     */
    static JSONObject upload(String lease, byte[] image) throws Exception {
        return new JSONObject().put("lease", lease).put("image_base64", Base64.getEncoder().encodeToString(image))
                .put("sha256", PairingClient.hex(MessageDigest.getInstance("SHA-256").digest(image)));
    }

    @Test public void shopProfileStoresAvatarAndShowsOnScreen() throws Exception {
        // The display name has spaces on both sides.
        JSONObject data = run("shop.profile", new JSONObject().put("account_id", "2088001").put("display_name", " 鱼鲜小铺 ")).getJSONObject("data");
        // The reply carries the trimmed name.
        assertEquals("鱼鲜小铺", data.getString("display_name"));
        // Read back through AgentVault, so the profile is checked as stored, not as replied.
        JSONObject stored = AgentProfile.read(app, new AgentVault(app));
        // The stored profile names this room and holds an avatar that decodes as a static JPEG.
        assertEquals(room.id, stored.getString("room")); assertEquals("JPEG", AgentImageFormat.requireStatic(android.util.Base64.decode(stored.getString("avatar_base64"), 0)));
        // A newly built MainActivity must show the stored shop name.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("鱼鲜小铺", screen.shop.getText().toString());
        // An avatar with an acTL chunk (an animated PNG) for account 2088002.
        Shop.images.put("/avatar/2088002.jpg", png("acTL"));
        error(run("shop.profile", new JSONObject().put("account_id", "2088002").put("display_name", "动图店")), "AVATAR_INVALID");
        // A redirect to a host that only begins with the image host's name.
        Shop.redirects.put("2088003", "https://img.alicdn.com.evil.example/a.jpg");
        // Here the reason is read from the error message, not the code.
        assertEquals("AVATAR_REDIRECT_INVALID", run("shop.profile", new JSONObject().put("account_id", "2088003").put("display_name", "跳转店")).getJSONObject("error").getString("message"));
        // Neither refused profile replaced the stored name.
        assertEquals("鱼鲜小铺", AgentProfile.read(app, new AgentVault(app)).getString("display_name"));
    }

    /** A PNG of a header, one chunk of the given type, and an end, with empty CRCs. */
    static byte[] png(String type) {
        // 65 bytes: the 8-byte signature, then IHDR at 25 (length 4, type 4, 13 data, 4 CRC), then
        // the chosen chunk at 20 (8 data), then IEND at 12.
        ByteBuffer out = ByteBuffer.allocate(8 + 25 + 20 + 12).put(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
        // Every data and CRC byte is zero; ByteBuffer writes big-endian by default, as PNG lengths
        // are.
        out.putInt(13).put("IHDR".getBytes()).put(new byte[17]).putInt(8).put(type.getBytes()).put(new byte[12]).putInt(0).put("IEND".getBytes()).putInt(0);
        return out.array();
    }
    static byte[] webp(String chunk, int flags) {
        // 30 bytes, little-endian as RIFF sizes are; the RIFF size 22 counts everything after the
        // first 8 bytes.
        ByteBuffer out = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(22).put("WEBP".getBytes());
        // The chunk declares 10 bytes: the flags byte plus 9 zeros, which fill the buffer exactly.
        out.put(chunk.getBytes()).putInt(10).put((byte) flags); return out.array();
    }

    /** Image formats, avatar addresses and shop names: the rules that the profile rests on. */
    @Test public void imageAvatarAndProfileRules() throws Exception {
        assertEquals("JPEG", AgentImageFormat.requireStatic(Shop.jpeg(1)));
        assertEquals("PNG", AgentImageFormat.requireStatic(png("tEXt")));
        assertEquals("WEBP", AgentImageFormat.requireStatic(webp("VP8L", 0)));
        // Each input is paired with its expected reason: acTL marks an animated PNG, and VP8X flag
        // value 2 is the WebP animation bit. An ANIM chunk is animation too, while VP8X without
        // flags or image data is TRUNCATED. 53 bytes cuts the PNG just before IEND, and GIF is not
        // accepted at all.
        Object[][] invalid = {{png("acTL"), "ANIMATED"}, {webp("VP8X", 2), "ANIMATED"}, {webp("ANIM", 0), "ANIMATED"}, {webp("VP8X", 0), "TRUNCATED"},
                {java.util.Arrays.copyOf(png("tEXt"), 53), "TRUNCATED"}, {"GIF89a......".getBytes(), "UNSUPPORTED_FORMAT"}};
        // fail() names the expected reason, so a case that does not throw is identified.
        for (Object[] item : invalid) try { AgentImageFormat.requireStatic((byte[]) item[0]); fail((String) item[1]); } catch (AgentImageFormat.Invalid e) { assertEquals(item[1], e.reason); }

        // The first avatar address embeds the digits-only account id and asks for a 120×120 JPEG.
        assertEquals("https://api.goofish.com/m/userAvatar.action?id=42&needHttps=1&suffix=_120x120.jpg", AvatarFetchPolicy.initial("42"));
        String from = AvatarFetchPolicy.initial("42");
        // A protocol-relative redirect is resolved to https.
        assertEquals("https://img.alicdn.com/bao/a.jpg", AvatarFetchPolicy.redirect(from, "//img.alicdn.com/bao/a.jpg"));
        // Each must be refused: a relative path, the bare parent domain, plain http, an explicit
        // port, user info, a space, a fragment, and a backslash before "@" that could move the
        // host.
        for (String bad : new String[]{"/local.jpg", "https://alicdn.com/a.jpg", "http://img.alicdn.com/a.jpg", "https://img.alicdn.com:8443/a.jpg",
                "https://u@img.alicdn.com/a.jpg", "https://img.alicdn.com/a b.jpg", "https://img.alicdn.com/a.jpg#x", "https://img.alicdn.com\\@evil.example/"})
            try { AvatarFetchPolicy.redirect(from, bad); fail(bad); } catch (Exception expected) {}
        // Ids must be non-empty digits; 25 digits is too long.
        for (String bad : new String[]{"", "12a", "1".repeat(25)}) try { AvatarFetchPolicy.initial(bad); fail(bad); } catch (Exception expected) {}

        // The title depends on whether an account id is set; the name, even with a right-to-left
        // override, does not change it.
        assertEquals("尚未登录店铺", ShopProfilePolicy.title("", "鱼店")); assertEquals("店铺已登录", ShopProfilePolicy.title("1", "\u202e鱼店"));
        // A name of 61 characters or one with a line break becomes empty; the initial keeps a
        // whole emoji (a surrogate pair), not half of it.
        assertEquals("", ShopProfilePolicy.name("店".repeat(61))); assertEquals("", ShopProfilePolicy.name("鱼\n店")); assertEquals("😀", ShopProfilePolicy.initial("😀鱼店"));
        // Equal ids and equal non-empty names match; equal empty names do not.
        assertTrue(ShopProfilePolicy.matches("1", "鱼店", "1", "鱼店")); assertTrue(!ShopProfilePolicy.matches("1", "", "1", ""));
        // In due(now, t), t = 0 is due. t = now + 61 is due but now + 60 is not, so anything more
        // than 60 s ahead counts. t = now − 86,400 is due but now − 86,399 is not, so a full day
        // old counts.
        long now = 1_800_000_000L;
        assertTrue(ShopProfilePolicy.due(now, 0) && ShopProfilePolicy.due(now, now + 61) && ShopProfilePolicy.due(now, now - 86_400));
        assertTrue(!ShopProfilePolicy.due(now, now + 60) && !ShopProfilePolicy.due(now, now - 86_399));
    }
}
