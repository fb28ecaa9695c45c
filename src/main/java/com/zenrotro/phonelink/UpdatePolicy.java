/*
 * Holds the fixed trust anchors for updates and the stateless checks built on them. verifyEnvelope
 * checks a Base64 payload against a bundled RSA public key and returns the payload bytes.
 * validateRelease bounds every field of the decoded release and pins the download location. hex,
 * digestMatches, fileName and newer are helpers shared with the file and release code.
 */
package com.zenrotro.phonelink;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

final class UpdatePolicy {
    /**
     * Expected package name, compared with both the manifest field and the downloaded archive.
     */
    static final String PACKAGE = "com.zenrotro.phonelink";
    static final String SERVER = "https://downloads.example";
    static final String MANIFEST = SERVER + "/updates/android-stable.json";
    /**
     * Lowercase hex SHA-256 of the signing certificate that both the installed app and a
     * downloaded APK must carry; it is compared byte for byte with hex output.
     */
    static final String CERT_SHA256 =
        "768fbdd5c1b48c58c361f245ed5f73304d0e246f4e4bac7c820008b3c411867a";
    /**
     * Upper bound on APK size: 100 MiB, or 104857600 bytes.
     */
    static final long MAX_APK = 100 * 1024 * 1024;
    /**
     * Base64 X.509 SubjectPublicKeyInfo encoding of the RSA key that checks the manifest
     * signature.
     */
    static final String RELEASE_KEY =
        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAxU6ZpX+7h/gyOygry4FDDC/2ZW9kZuQSqzm3mO8mfUVbpQXWTY6FQIkE+7SujdbftqriA504n5BHRUh9zZbkokDPTuWjYKWZAbUBpj2yV6DCgANZt9OiC7MmWbRcK/QbXE5Rb9ikOVTEgUqwMbcYThWrdfhITpMLdbypbYGOLRjsL0uI92tvE1G1E5fFhpKtuF14Krmy3w3InS+WlG2IH23s5PfCr01Pq2VSAXSCKGhHjlvuscIz3VitE1+Yvlu95KXtxUdPoH9/teX0CwhBAk6wbc36n3mM2pnGqsbzxdRA2F94JhoDDYKyRnN1K85Lb6gXzxpcIgNeVtcgklgugJowe1JsHkejWc3YUVO6BJZeP8ACwD/nl2gN+dojmYcNskP4P+JY5O3u6/9pZQgaptdlzaGSFlXNr9+HhUNJ6vHk8QJUeAAwQKgKkx+0BUwnzA7Gqtx/4t7YtS3tz1kI6GtKTuIGdKct2gKBW6/q8Wxr3NeNy326OwtHD0uv7IL5AgMBAAE=";

    /**
     * The length limits apply to the Base64 text and are checked before any decoding or crypto
     * work. The signature is verified over the decoded payload, and only then are those same bytes
     * returned, so callers parse exactly what was signed. Malformed Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    static byte[] verifyEnvelope(String payload, String signature) throws Exception {
        if (payload == null || signature == null || payload.length() > 24 * 1024 || signature.length() > 1024)
            throw new GeneralSecurityException("UPDATE_MANIFEST_SIZE");
        byte[] data = Base64.getDecoder().decode(payload);
        byte[] proof = Base64.getDecoder().decode(signature);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(RELEASE_KEY))));
        verifier.update(data);
        if (!verifier.verify(proof)) throw new GeneralSecurityException("UPDATE_MANIFEST_SIGNATURE");
        return data;
    }

    /**
     * Rejects the release unless every field is in range. The code must be at least 1 and fit in
     * an int, because UpdateRelease stores it as one. The version must be three dot-separated
     * numbers such as 1.2.3, size must be 1 to MAX_APK, and sha must be 64 lowercase hex digits.
     * minSdk must be at least 26 and no higher than the running SDK.
     */
    static void validateRelease(
        String packageName,
        long code,
        String version,
        String url,
        long size,
        String sha,
        int minSdk,
        int currentSdk
    ) throws Exception {
        if (!PACKAGE.equals(packageName) || code < 1 || code > Integer.MAX_VALUE ||
            version == null || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
            size < 1 || size > MAX_APK || sha == null || !sha.matches("[a-f0-9]{64}") ||
            minSdk < 26 || minSdk > currentSdk)
            throw new GeneralSecurityException("UPDATE_RELEASE_INVALID");
        // A malformed URL makes this constructor throw URISyntaxException, which also ends
        // validation.
        URI destination = new URI(url);
        // Only the default https port on downloads.example is accepted, with no user info, query
        // or fragment. Version 1.2.3 must have the path "/zenrotro-phone-link-1.2.3.apk".
        if (!"https".equals(destination.getScheme()) ||
            !"downloads.example".equals(destination.getHost()) ||
            destination.getRawUserInfo() != null || destination.getPort() != -1 ||
            destination.getRawQuery() != null || destination.getRawFragment() != null ||
            !("/zenrotro-phone-link-" + version + ".apk").equals(destination.getRawPath()))
            throw new GeneralSecurityException("UPDATE_DESTINATION_INVALID");
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase digits; for example, bytes {10,
     * -1} give "0aff".
     */
    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    /**
     * Null on either side counts as a mismatch. MessageDigest.isEqual compares the ASCII bytes
     * without stopping at the first difference. The comparison is case-sensitive, so uppercase hex
     * never matches a lowercase value.
     */
    static boolean digestMatches(String observed, String expected) {
        return observed != null && expected != null && MessageDigest.isEqual(
            observed.getBytes(StandardCharsets.US_ASCII),
            expected.getBytes(StandardCharsets.US_ASCII)
        );
    }

    /**
     * The pattern allows only lowercase hex, so the returned name holds no path separators or dots
     * beyond the ".apk" suffix.
     */
    static String fileName(String sha) {
        if (sha == null || !sha.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("UPDATE_FILE_INVALID");
        return sha + ".apk";
    }

    /**
     * Strictly greater, so an equal version code is not treated as an update.
     */
    static boolean newer(long candidate, long installed) {
        return candidate > installed;
    }
}
