/*
 * Pairs the phone from MainActivity with rooms issued by Desktop: by a typed code, by a QR code
 * read from the camera preview, as a replacement of an existing pairing, and with codes that are
 * refused. Each test starts with a fresh activity and a cellular network, enters a code and clicks
 * the connect button through pair(), then waits on the progress text. Success is checked through
 * the link AgentControl stores, its enabled flag, and the action of the started service.
 */
package com.zenrotro.phonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import standin.Desktop;
import standin.Hosts;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    Application app;
    MainActivity screen;

    @Before public void start() throws Exception {
        Hosts.start(); Phone.cellular(); app = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Every pairing here starts by typing the code and clicking the labelled button.
     */
    void pair(String code) { screen.code.setText(code); click("连接电脑"); }
    void click(String label) { Phone.findButton(screen.getWindow().getDecorView(), label).performClick(); }
    /**
     * Waits up to 20 s for the progress line to contain the text.
     */
    void awaitProgress(String text) throws Exception { Phone.until(() -> screen.progress.getText().toString().contains(text), 20_000); }
    /**
     * The device id stored under "agent-device"; "" when none is stored.
     */
    String device() { return app.getSharedPreferences("agent-device", 0).getString("device", ""); }

    @Test public void shortCodePairsAndStartsTheLink() throws Exception {
        Desktop.Room room = Desktop.issue(); boolean[] checkShown = {false};
        // The 8 digits are split 4-4 with a dash, which must be accepted.
        pair(room.code.substring(0, 4) + "-" + room.code.substring(4));
        // The verification code can be replaced by the success text before the loop sees it, so
        // each poll checks for it and the flag keeps any match.
        Phone.until(() -> { checkShown[0] |= room.verification != null && screen.progress.getText().toString().contains("核对码：" + room.verification);
            return screen.progress.getText().toString().startsWith("配对成功"); }, 20_000);
        assertTrue(checkShown[0]);
        assertEquals(room.link(), AgentControl.current(app).code);
        assertTrue(AgentControl.current(app).enabled);
        assertEquals(room.device, device());
        // Pairing starts the service with action "paired".
        assertEquals("paired", shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void qrFromTheCameraPairs() throws Exception {
        Desktop.Room room = Desktop.issue();
        // The camera permission is granted first, so the scan button opens ScanActivity for a
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA); click("扫码配对");
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, request).setup().get();
        // The surface callback is called by hand so the camera opens.
        scan.surfaceCreated(scan.surface.getHolder());
        Camera.Size size = scan.camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(room.qr(), BarcodeFormat.QR_CODE, 400, 400);
        // A YUV 4:2:0 frame holds width×height luma bytes plus half as many chroma bytes; every
        // byte starts at 235, the video-range white level.
        byte[] frame = new byte[size.width * size.height * 3 / 2]; Arrays.fill(frame, (byte) 235);
        // Dark QR modules become luma 16, the video-range black, with the 400×400 code shifted 120
        // right and 40 down; only the luma plane is touched.
        for (int x = 0; x < 400; x++) for (int y = 0; y < 400; y++) if (qr.get(x, y)) frame[(y + 40) * size.width + x + 120] = 16;
        ShadowCamera camera = shadowOf(scan.camera); camera.invokePreviewCallback(frame);
        // One frame is enough: the scan finishes with RESULT_OK.
        assertTrue(scan.isFinishing()); assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The scan result is handed to MainActivity by hand, as the system would.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        awaitProgress("配对成功");
        assertEquals(room.link(), AgentControl.current(app).code);
    }

    @Test public void replacementIsConfirmedOnlyForTheSameAccount() throws Exception {
        Desktop.Room first = Desktop.issue();
        // The first pairing and its profile are stored directly, without going through the screen.
        AgentControl.save(app, true, first.link());
        AgentProfile.write(app, new AgentVault(app), new JSONObject().put("v", 1).put("account_id", "2088001").put("room", first.id).put("display_name", "鱼店"));
        // A replacement for the first room with the same account, 2088001.
        Desktop.Room second = Desktop.replacement(first.id, "2088001");
        pair(second.code); awaitProgress("配对成功");
        assertEquals(second.link(), AgentControl.current(app).code);

        // A replacement from another account must leave the original pairing in place and say so.
        Desktop.Room foreign = Desktop.replacement(second.id, "2088999");
        pair(foreign.code); awaitProgress("原配对保留");
        assertEquals(second.link(), AgentControl.current(app).code);
    }

    /** An empty field sends nothing; unknown, used and expired codes each show their reason. */
    @Test public void refusedCodesShowTheirReason() throws Exception {
        // A field holding only spaces counts as empty.
        pair("   ");
        assertEquals("请输入电脑显示的8位配对码，或扫码配对", screen.progress.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
        // The used and expired flags are set on the issued rooms, so their codes are refused.
        Desktop.Room used = Desktop.issue(), expired = Desktop.issue(); used.used = true; expired.expired = true;
        // One more than the used code, wrapped at 10^8 and zero-padded to 8 digits: "12345678"
        // gives "12345679", and "99999999" gives "00000000".
        String unknown = String.format("%08d", (Integer.parseInt(used.code) + 1) % 100_000_000);
        // Each refused code is paired with the text that must appear.
        for (String[] refused : new String[][]{{unknown, "配对未完成"}, {used.code, "配对码已使用"}, {expired.code, "配对码已过期"}}) {
            pair(refused[0]); awaitProgress(refused[1]);
        }
        // No link is stored and no service is started after any of the refusals.
        assertEquals("", AgentControl.current(app).code);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
