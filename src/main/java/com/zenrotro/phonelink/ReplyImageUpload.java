/*
 * Checks a reply image sent as base64 in a request, uploads it over the cellular network as a
 * multipart form, and returns the URL the platform hands back along with the image's size and
 * hash. `upload` calls `ready` both before and after the network work, so if the lease, socket or
 * links change mid-upload, no URL is returned. `allowedUrl` is the shared gate for both the
 * uploaded URL and image URLs inside outgoing message frames, which `validateFrame` checks. Every
 * rejection is raised as a `MobileBusiness.Failure` carrying a code.
 */
package com.zenrotro.phonelink;

import android.graphics.BitmapFactory;
import android.net.Network;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplyImageUpload {
 /**
  * 1572864 bytes is 1.5 MiB (1536 × 1024), the cap on decoded image bytes.
  */
 static final int MAX_BYTES = 1572864;
 /**
  * Any parse failure, including a null string, makes the constructor or a getter throw, and that
  * is caught as false.
  */
 static boolean allowedUrl(String raw) {
  try {
   URL url = new URL(raw);
   return raw.length() <= 4096 && !raw.matches("(?s).*[\\x00-\\x20\\x7f\\\\].*") && url.getProtocol().equals("https")
    && url.getUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443)
    && url.getHost().endsWith(".alicdn.com") && url.getRef() == null && !url.getPath().isEmpty();
  } catch (Exception e) { return false; }
 }

 /**
  * Every condition must hold, and the request's lease must equal the current `business.lease`, so
  * a request from an older lease is refused even while everything else is up.
  */
 static void ready(MobileBusiness business, JSONObject request) throws Exception {
  if (!business.service.cellReady() || !business.service.pcReady() || !business.imReady || business.socket == null
   || !business.socket.isOpen() || !business.lease.equals(request.optString("lease")))
   throw new MobileBusiness.Failure("IM_NOT_READY", "手机客服或移动网络未就绪，未上传图片");
 }

 static JSONObject upload(MobileBusiness business, JSONObject request) throws Exception {
  ready(business, request);
  String encoded = request.getString("image_base64");
  // 2097152 characters is the base64 length of exactly `MAX_BYTES` (1572864 / 3 × 4), so oversized
  // input is rejected before it is decoded.
  if (encoded.length() > 2097152) throw new MobileBusiness.Failure("PLATFORM_RESPONSE", "图片超过手机上限");
  byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
  String sha256 = MobileBusiness.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  BitmapFactory.Options options = new BitmapFactory.Options();
  // Bounds-only decoding reads the width and height without allocating pixels; data that cannot be
  // decoded leaves the sizes below 1, and the check that follows rejects it.
  options.inJustDecodeBounds = true;
  BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
  // A JPEG must start with the FF D8 start-of-image marker.
  boolean jpeg = bytes.length >= 3 && bytes.length <= MAX_BYTES
   && (bytes[0] & 255) == 0xff && (bytes[1] & 255) == 0xd8;
  // The long cast keeps width × height from overflowing int; the request's own sha256 must equal
  // the hex digest of the decoded bytes.
  if (!jpeg || !sha256.equals(request.optString("sha256")) || options.outWidth < 1 || options.outHeight < 1
   || options.outWidth > 1920
   || options.outHeight > 1920
   || (long) options.outWidth * options.outHeight > 4000000L)
   throw new MobileBusiness.Failure("PLATFORM_RESPONSE", "图片内容或尺寸校验失败");
  URL url = new URL("https://stream-upload.goofish.com/api/upload.api?floderId=0&appkey=xy_chat&_input_charset=utf-8");
  Network cellular = business.service.cellular;
  // Each address the cellular network resolves for the upload host must pass
  // `LinkService.publicAddress`, or nothing is sent.
  for (InetAddress address : cellular.getAllByName(url.getHost()))
   if (!LinkService.publicAddress(address)) throw new MobileBusiness.Failure("PLATFORM_NETWORK", "手机上传地址解析无效");
  // A fresh random boundary is made per upload; the prefix and suffix below frame the single
  // "file" part.
  String boundary = "ZenrotroImage" + UUID.randomUUID().toString().replace("-", "");
  byte[] prefix = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n"
   + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8);
  byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
  HttpURLConnection http = (HttpURLConnection) cellular.openConnection(url);
  // `Failure`s pass through unchanged, any other exception becomes PLATFORM_NETWORK, and the
  // connection is disconnected on every path.
  try {
   // With redirects off, a 3xx reply fails the 200 check below instead of being followed.
   http.setConnectTimeout(12000); http.setReadTimeout(25000); http.setInstanceFollowRedirects(false);
   http.setRequestMethod("POST"); http.setDoOutput(true);
   // The fixed length must equal exactly the bytes written at the output step: prefix, image and
   // suffix.
   http.setFixedLengthStreamingMode(prefix.length + bytes.length + suffix.length);
   http.setRequestProperty("User-Agent", business.ua); http.setRequestProperty("Referer", "https://www.goofish.com/");
   http.setRequestProperty("Origin", "https://www.goofish.com"); http.setRequestProperty("X-Requested-With", "XMLHttpRequest");
   http.setRequestProperty("Accept", "application/json");
   http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
   // The cookie comes from the permanent jar; the same jar takes in the response headers after a
   // successful upload.
   String cookie = business.permanent.header(url); if (!cookie.isEmpty()) http.setRequestProperty("Cookie", cookie);
   try (OutputStream output = http.getOutputStream()) { output.write(prefix); output.write(bytes); output.write(suffix); }
   // An unknown content length is -1 and passes here; the read loop then caps the body at 262144
   // bytes (256 KiB) as it arrives.
   if (http.getResponseCode() != 200 || http.getContentLengthLong() > 262144L)
    throw new MobileBusiness.Failure("PLATFORM_RESPONSE", "手机图片上传未获成功响应，未发送消息");
   ByteArrayOutputStream result = new ByteArrayOutputStream();
   try (InputStream input = http.getInputStream()) { byte[] chunk = new byte[8192]; int read;
    while ((read = input.read(chunk)) != -1) { result.write(chunk, 0, read); if (result.size() > 262144)
      throw new MobileBusiness.Failure("PLATFORM_RESPONSE", "手机上传响应超限"); } }
   JSONObject object = new JSONObject(new String(result.toByteArray(), StandardCharsets.UTF_8));
   // A missing "success" field is not a rejection; only an explicit false is.
   if (object.has("success") && !object.optBoolean("success")) throw new MobileBusiness.Failure("PLATFORM_REJECTED", "平台未接受图片上传");
   // The URL is taken from the first of "object", "data" or "result" whose nested "url" is a
   // string, and otherwise from a top-level "url".
   String[] keys = {"object", "data", "result"}; String uploaded = "";
   for (String key : keys) { JSONObject nested = object.optJSONObject(key); if (nested != null && nested.opt("url") instanceof String) {
     uploaded = nested.getString("url"); break; } }
   if (uploaded.isEmpty() && object.opt("url") instanceof String) uploaded = object.getString("url");
   if (uploaded.startsWith("//")) uploaded = "https:" + uploaded;
   if (!allowedUrl(uploaded)) throw new MobileBusiness.Failure("PLATFORM_RESPONSE", "平台未返回有效图片地址，未发送消息");
   // Cookies are stored and saved before the second readiness check, so they are kept even if that
   // check then fails.
   business.permanent.accept(url, http.getHeaderFields()); business.save(); ready(business, request);
   return new JSONObject().put("url", uploaded).put("width", options.outWidth).put("height", options.outHeight).put("sha256", sha256);
  } catch (MobileBusiness.Failure e) { throw e; }
  catch (Exception e) { throw new MobileBusiness.Failure("PLATFORM_NETWORK", "手机图片上传未完成，未自动重试"); }
  finally { http.disconnect(); }
 }

 /**
  * `body[0].content.custom.data` holds base64 JSON; contentType 1 is text, 2 is a single image,
  * and anything else is refused. Missing keys throw JSON exceptions rather than `Failure`.
  */
 static void validateFrame(JSONObject frame) throws Exception {
  String encoded = frame.getJSONArray("body").getJSONObject(0).getJSONObject("content").getJSONObject("custom").getString("data");
  if (encoded.length() > 20000) throw new MobileBusiness.Failure("UNSUPPORTED_OPERATION", "手机消息内容超限");
  JSONObject content = new JSONObject(new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8));
  // `optInt` yields 0 when contentType is missing, which falls through to the unsupported branch.
  if (content.optInt("contentType") == 1) {
   String text = content.getJSONObject("text").getString("text");
   if (text.trim().isEmpty() || text.length() > 2000)
    throw new MobileBusiness.Failure("UNSUPPORTED_OPERATION", "手机文字内容无效");
   return;
  }
  if (content.optInt("contentType") != 2) throw new MobileBusiness.Failure("UNSUPPORTED_OPERATION", "手机仅支持受控文字与图片");
  JSONArray pics = content.getJSONObject("image").getJSONArray("pics");
  if (pics.length() != 1) throw new MobileBusiness.Failure("UNSUPPORTED_OPERATION", "每次仅支持发送一张图片");
  JSONObject image = pics.getJSONObject(0); int width = image.optInt("width"), height = image.optInt("height");
  // These are the same URL and dimension limits that `upload` applies to the image it sends.
  if (!allowedUrl(image.optString("url")) || width < 1 || height < 1 || width > 1920
   || height > 1920 || (long) width * height > 4000000L)
   throw new MobileBusiness.Failure("UNSUPPORTED_OPERATION", "图片消息地址或尺寸无效");
 }
}
