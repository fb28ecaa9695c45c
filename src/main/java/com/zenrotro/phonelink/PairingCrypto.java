/*
 * Decryption and fingerprint helpers for pairing. unwrap recovers a one-time AES key with the
 * pairing RSA private key, open decrypts a link with that key, and verification derives the code
 * that both sides compare.
 */
package com.zenrotro.phonelink;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/** Phone-side cryptographic verification for the YDP3 pairing flow. */
final class PairingCrypto {
    /** Decrypts the RSA-OAEP wrapped one-time key. */
    static byte[] unwrap(String wrapped, PrivateKey privateKey) throws Exception {
        // OAEP is set explicitly to SHA-256 for both the digest and MGF1, so the wrapping side
        // must use the same parameters.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher.doFinal(Base64.getUrlDecoder().decode(wrapped));
    }

    /** Opens a 12-byte nonce followed by AES-GCM ciphertext, authenticating the given AAD. */
    static String open(String encrypted, byte[] oneTimeKey, String aad) throws Exception {
        // Bytes 0 to 11 are the nonce; the rest is the ciphertext followed by the 16-byte GCM tag.
        byte[] raw = Base64.getUrlDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(oneTimeKey, "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(raw, 12)));
        // The AAD must match the one used to encrypt, or doFinal fails authentication.
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8);
    }

    /** Six-digit phone-displayed verification code for the canonical X.509 public key. */
    static String verification(byte[] subjectPublicKeyInfo) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(subjectPublicKeyInfo);
        long value = 0;
        // The first four digest bytes are read as an unsigned big-endian number; e.g. 00 0f 42 40
        // gives 1000000, which yields 000000 because %06d keeps leading zeros.
        for (int index = 0; index < 4; index++) value = (value << 8) | (digest[index] & 255);
        return String.format(java.util.Locale.ROOT, "%06d", value % 1_000_000);
    }
}
