/*
 * Stores and checks downloaded update APKs in an "updates" folder under the app's private files
 * directory. stage copies a finished download into a temporary "<sha>.part" file and syncs it to
 * disk. It then runs verify and only after that renames the file to the "<sha>.apk" path that
 * ready computes. verify checks the exact byte size and SHA-256 against the release.
 * packageIdentity then compares the archive's package name, version and signer with the release
 * and with the installed app. Failures are thrown as exceptions whose message is a fixed error
 * code.
 */
package com.zenrotro.phonelink;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

final class UpdateFiles {
    /**
     * Returns the existing folder or creates it with any missing parents; a path that is not a
     * directory and cannot be created fails with UPDATE_STORAGE_UNAVAILABLE.
     */
    static File directory(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("UPDATE_STORAGE_UNAVAILABLE");
        return directory;
    }

    /**
     * Path where the verified APK for this release lives; fileName rejects any sha that is not 64
     * lowercase hex digits. Calling this also creates the folder if needed.
     */
    static File ready(Context context, UpdateRelease release) throws IOException {
        return new File(directory(context), UpdatePolicy.fileName(release.sha));
    }

    /**
     * From Android P the long version code is read; older releases only expose the int
     * versionCode.
     */
    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Returns the lowercase hex SHA-256 of the single signing certificate's encoded bytes, read
     * from signingInfo's APK signers on P and later and from the signatures array before that. No
     * signers, or more than one, raises UPDATE_SIGNER_INVALID.
     */
    static String signer(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) signatures = null;
            else signatures = info.signingInfo.getApkContentsSigners();
        } else signatures = info.signatures;
        if (signatures == null || signatures.length != 1) throw new GeneralSecurityException("UPDATE_SIGNER_INVALID");
        return UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    static void packageIdentity(Context context, File apk, UpdateRelease release) throws Exception {
        PackageManager manager = context.getPackageManager();
        // The flag must match the field that signer reads: GET_SIGNING_CERTIFICATES fills
        // signingInfo, and GET_SIGNATURES fills signatures.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        // getPackageArchiveInfo parses the APK file without installing it and returns null if the
        // file cannot be parsed.
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // The archive must name the expected package and have exactly the release's version code
        // and name. Its code must be strictly newer than the installed one: release code 42 over
        // installed 41 passes, and 42 over 42 fails.
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        // Both the downloaded APK and the installed app must carry the pinned signing certificate.
        if (downloaded == null || !UpdatePolicy.PACKAGE.equals(downloaded.packageName) ||
            version(downloaded) != release.code || !release.version.equals(downloaded.versionName) ||
            !UpdatePolicy.newer(release.code, version(installed)) ||
            !UpdatePolicy.digestMatches(signer(downloaded), UpdatePolicy.CERT_SHA256) ||
            !UpdatePolicy.digestMatches(signer(installed), UpdatePolicy.CERT_SHA256))
            throw new GeneralSecurityException("UPDATE_APK_IDENTITY_INVALID");
    }

    /**
     * Reads the file in 64 KiB blocks and returns its lowercase hex SHA-256. The size is checked
     * before reading, during reading and after it, so a file that grows or shrinks while being
     * hashed fails instead of yielding a digest of other bytes.
     */
    static String digest(File file, long expectedSize) throws Exception {
        if (!file.isFile() || file.length() != expectedSize) throw new GeneralSecurityException("UPDATE_SIZE_MISMATCH");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > expectedSize) throw new IOException("UPDATE_SIZE_EXCEEDED");
                digest.update(buffer, 0, count);
            }
        }
        if (total != expectedSize) throw new IOException("UPDATE_SIZE_MISMATCH");
        return UpdatePolicy.hex(digest.digest());
    }

    /**
     * Precondition: source must already hold exactly release.size bytes, or the download is
     * treated as incomplete. The copy aborts as soon as it passes either the release size or
     * MAX_APK.
     */
    static File stage(Context context, File source, UpdateRelease release) throws Exception {
        if (!source.isFile() || source.length() != release.size) throw new IOException("UPDATE_DOWNLOAD_INCOMPLETE");
        File part = new File(directory(context), release.sha + ".part");
        try {
            long copied = 0;
            try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    copied += count;
                    if (copied > release.size || copied > UpdatePolicy.MAX_APK) throw new IOException("UPDATE_SIZE_EXCEEDED");
                    output.write(buffer, 0, count);
                }
                // Forces the written data to the storage device before verification and the
                // rename.
                output.getFD().sync();
            }
            // Verification runs on the .part copy, not on source, so the file renamed to the ready
            // path is the one whose bytes were checked.
            verify(context, part, release);
            File ready = ready(context, release);
            // Any file already at the ready path is removed first; failing to remove it, or
            // failing the rename, aborts staging and triggers the cleanup below.
            if (ready.exists() && !ready.delete()) throw new IOException("UPDATE_STORAGE_UNAVAILABLE");
            if (!part.renameTo(ready)) throw new IOException("UPDATE_STORAGE_UNAVAILABLE");
            return ready;
        } catch (Throwable error) {
            // Never leave a partially copied or unverified file behind.
            if (part.exists()) part.delete();
            // Rethrows the original failure so the caller still sees its error code.
            throw error;
        }
    }

    /**
     * Size and hash are checked before the package is parsed, so getPackageArchiveInfo only sees
     * bytes that match the signed manifest.
     */
    static void verify(Context context, File apk, UpdateRelease release) throws Exception {
        if (!UpdatePolicy.digestMatches(digest(apk, release.size), release.sha))
            throw new GeneralSecurityException("UPDATE_HASH_MISMATCH");
        packageIdentity(context, apk, release);
    }
}
