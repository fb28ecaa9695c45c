/*
 * Stores a shop profile JSON object as one vault-encrypted file and reads it back. read returns an
 * empty object for a snapshot that is missing, oversized, undecryptable or not version 1. write
 * requires version 1, a bounded avatar and non-empty account_id and room fields, then writes a
 * synced temp file and renames it over the snapshot.
 */
package com.zenrotro.phonelink;

import android.content.Context;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AgentProfile {
    static File file(Context context) { return new File(context.getFilesDir(), "agent-shop-profile.enc"); }

    static JSONObject read(Context context, AgentVault vault) {
        try {
            File file = file(context);
            // The size limit is checked again during the read, because the file can grow between
            // this check and the read.
            if (!file.isFile() || file.length() > 210000L) return new JSONObject();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = new FileInputStream(file)) {
                byte[] chunk = new byte[8192];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    // Bound the read size before decrypting.
                    if (buffer.size() + read > 210000) return new JSONObject();
                    buffer.write(chunk, 0, read);
                }
            }
            // The file holds the vault's text output as UTF-8 bytes, which is what write stores.
            JSONObject value = new JSONObject(vault.decrypt(new String(buffer.toByteArray(), StandardCharsets.UTF_8)));
            return value.optInt("v") == 1 ? value : new JSONObject();
        } catch (Exception ignored) { return new JSONObject(); }
    }

    static void write(Context context, AgentVault vault, JSONObject profile) throws Exception {
        if (profile.optInt("v") != 1 || profile.optString("avatar_base64").length() > 140_000
                || profile.optString("account_id").isEmpty() || profile.optString("room").isEmpty())
            throw new IOException("PROFILE_SNAPSHOT_INVALID");
        byte[] container = vault.encrypt(profile.toString()).getBytes(StandardCharsets.UTF_8);
        // This 210,000-byte cap matches read's limit, so any snapshot that is written can be read
        // back.
        if (container.length > 210000) throw new IOException("PROFILE_SNAPSHOT_TOO_LARGE");
        File file = file(context);
        // The temp file sits in the same directory as the target, so Os.rename replaces the target
        // in one step. A failed write leaves the old snapshot in place.
        File temp = new File(context.getFilesDir(), "agent-shop-profile.next");
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            stream.write(container);
            stream.flush();
            stream.getFD().sync();
        }
        // Replace the previous snapshot with the synced temporary file.
        Os.rename(temp.getAbsolutePath(), file.getAbsolutePath());
    }
}
