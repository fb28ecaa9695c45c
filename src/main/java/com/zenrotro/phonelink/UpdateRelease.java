/*
 * Turns a signed update manifest into an immutable release description. The constructor caps the
 * raw text, verifies the envelope signature and reads every field from the signed payload. It then
 * validates those fields, requires the stable channel and formats up to ten notes. Any failure
 * throws, so no release object is created.
 */
package com.zenrotro.phonelink;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateRelease {
    final int code;
    final String version;
    final String notes;
    final String url;
    final long size;
    final String sha;
    /**
     * The full raw manifest text as received, kept alongside the parsed fields.
     */
    final String envelope;

    /**
     * Only payload and signature come from the outer wrapper. getString, getLong and getInt throw
     * JSONException when a key is missing or has the wrong type.
     */
    UpdateRelease(String document) throws Exception {
        if (document.length() > 32 * 1024) throw new Exception("UPDATE_MANIFEST_SIZE");
        JSONObject wrapper = new JSONObject(document);
        byte[] signed = UpdatePolicy.verifyEnvelope(
            wrapper.getString("payload"),
            wrapper.getString("signature")
        );
        JSONObject body = new JSONObject(new String(signed, StandardCharsets.UTF_8));
        long versionCode = body.getLong("version_code");
        version = body.getString("version_name");
        url = body.getString("url");
        size = body.getLong("size");
        sha = body.getString("sha256");
        UpdatePolicy.validateRelease(
            body.getString("package"),
            versionCode,
            version,
            url,
            size,
            sha,
            body.getInt("min_sdk"),
            Build.VERSION.SDK_INT
        );
        if (!"stable".equals(body.getString("channel"))) throw new Exception("UPDATE_CHANNEL_INVALID");
        // The narrowing cast keeps the value because validateRelease already capped the code at
        // Integer.MAX_VALUE.
        code = (int) versionCode;
        envelope = document;
        JSONArray rawNotes = body.getJSONArray("notes");
        if (rawNotes.length() > 10) throw new Exception("UPDATE_NOTES_TOO_LONG");
        StringBuilder builder = new StringBuilder();
        // Each note becomes a bullet line; for example, ["Fix A", "Fix B"] gives "• Fix A\n• Fix
        // B", and an empty array gives an empty string.
        for (int index = 0; index < rawNotes.length(); index++) {
            String note = rawNotes.getString(index);
            if (note.length() > 300) throw new Exception("UPDATE_NOTES_TOO_LONG");
            if (index > 0) builder.append('\n');
            builder.append("• ").append(note);
        }
        notes = builder.toString();
    }

    /**
     * Size in MiB to one decimal place; for example, 5242880 bytes gives "5.0 MB".
     */
    String megabytes() {
        return String.format(Locale.CHINA, "%.1f MB", size / 1024d / 1024d);
    }
}
