/*
 * Robolectric tests of the main screen and the update path, against the standin Hosts started
 * before each test. One checks the first screen's text. One serves the updater a manifest signed
 * by a freshly generated RSA key and expects refusal. One checks which file requests the update
 * content provider answers.
 */
package com.zenrotro.phonelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Hosts;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before public void hosts() throws Exception { Hosts.start(); }

    @Test public void startShowsShopLinkAndUpdateCards() throws Exception {
        // With no manifest set, this test checks only the first screen: no profile and no saved
        // code give the placeholder shop name and 尚未配对电脑, next to the update panel title.
        Hosts.manifest = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = Phone.screen(activity);
        assertTrue(screen, screen.contains("尚未登录店铺") && screen.contains("电脑直连") && screen.contains("尚未配对电脑") && screen.contains("应用更新"));
    }

    /** A manifest signed by any key but the release key is refused, and the panel says so. */
    @Test public void updateCheckRefusesManifestNotSignedByReleaseKey() throws Exception {
        // A fresh 3072-bit key each run, so the signature cannot come from the release key
        // whatever the payload says.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); generator.initialize(3072);
        PrivateKey other = generator.generateKeyPair().getPrivate();
        // The payload fields are well-formed, so the refusal comes down to the signature alone.
        byte[] payload = new JSONObject().put("package", "com.zenrotro.phonelink").put("version_code", 15).put("version_name", "2.0.11")
                .put("url", "https://downloads.example/zenrotro-phone-link-2.0.11.apk").put("size", 1000).put("sha256", "ab".repeat(32))
                .put("min_sdk", 26).put("channel", "stable").put("notes", new org.json.JSONArray()).toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA"); signer.initSign(other); signer.update(payload);
        Hosts.manifest = new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload)).put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
        // The counter snapshot shows the manifest was actually fetched during this test, not
        // skipped before any request.
        int served = Hosts.manifestServed.get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls the screen for up to 15 seconds, since the update check finishes off the UI
        // thread.
        Phone.until(() -> Phone.screen(activity).contains("更新检查未完成：网络不可用或版本信息校验失败"), 15_000);
        // Besides the fetch, a refused manifest must leave nothing stored under "available" in the
        // app-updater preferences.
        assertTrue(Hosts.manifestServed.get() > served && activity.getSharedPreferences("app-updater", 0).getString("available", "").isEmpty());
    }

    @Test public void updateProviderServesOnlyDigestNamedApkForReading() throws Exception {
        // The file name is 64 lowercase hex characters ("cd" repeated 32 times) plus .apk.
        File apk = new File(UpdateFiles.directory(RuntimeEnvironment.getApplication()), "cd".repeat(32) + ".apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri good = Uri.parse("content://com.zenrotro.phonelink.updates/apk/" + apk.getName());
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(good, "r"); FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        // The refused cases are write and read-write on the good file, the same name with two
        // uppercase characters, and an encoded ../ path. Each must throw FileNotFoundException,
        // and an open that succeeds fails the test.
        for (String[] refused : new String[][]{{good.toString(), "w"}, {good.toString(), "rw"},
                {"content://com.zenrotro.phonelink.updates/apk/CD" + "cd".repeat(31) + ".apk", "r"}, {"content://com.zenrotro.phonelink.updates/apk/..%2Fx.apk", "r"}}) {
            try { resolver.openFileDescriptor(Uri.parse(refused[0]), refused[1]).close(); fail(refused[0] + " " + refused[1]); } catch (FileNotFoundException expected) {}
        }
    }
}
