package com.zenrotro.phonelink;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the agent's stored results, cookies and profile with AES-256-GCM under a key that never
 * leaves the app's private no-backup directory.
 */
final class AgentVault {
    final File keyFile;
    byte[] key;

    AgentVault(Context context) { keyFile = new File(context.getNoBackupFilesDir(), "agent-vault.key"); }

    /**
     * The 32 random bytes are made once and read once. A key file of any other length is an
     * error, never replaced, so earlier ciphertext is not orphaned.
     */
    synchronized byte[] key() throws Exception {
        if (key != null) return key;
        if (!keyFile.exists()) {
            byte[] fresh = new byte[32]; new SecureRandom().nextBytes(fresh);
            try (FileOutputStream out = new FileOutputStream(keyFile)) { out.write(fresh); out.getFD().sync(); }
        }
        byte[] read = Files.readAllBytes(keyFile.toPath());
        if (read.length != 32) throw new IOException("VAULT_KEY_INVALID");
        return key = read;
    }

    /**
     * Output is base64 of a fresh 12-byte nonce followed by the ciphertext and its 16-byte tag.
     */
    String encrypt(String plain) throws Exception {
        byte[] nonce = new byte[12]; new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array(), Base64.NO_WRAP);
    }

    /**
     * A wrong key or any changed byte makes doFinal throw.
     */
    String decrypt(String sealed) throws Exception {
        byte[] raw = Base64.decode(sealed, Base64.NO_WRAP);
        if (raw.length < 28) throw new IOException("VAULT_CIPHERTEXT_INVALID");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, Arrays.copyOf(raw, 12)));
        return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
    }
}
