/*
 * Builds the app's one screen in code and ties it to the "link" preferences, a pairing worker and
 * the update panel. onCreate lays out the shop card, then the link card with its code field and
 * buttons, then hands the root layout to AppUpdater. onResume registers for preference changes and
 * redraws the profile and link text, and onPause unregisters. Pairing runs on a single-thread
 * executor, guarded by pairingBusy, and reports back through progress on the UI thread. Service
 * commands go through AgentSupport, and Stop goes out as a broadcast to LinkService.StopReceiver.
 */
package com.zenrotro.phonelink;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The phone's only screen: the shop card, the link card with pairing and its controls, and the
 * update panel. Views are built in code.
 */
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final int INK = Color.rgb(28, 38, 33);
    static final int MUTED = Color.rgb(96, 110, 103);
    static final int ACCENT = Color.rgb(49, 91, 75);
    /**
     * Pairing tasks run one at a time on this thread, and pairingBusy also drops a second tap
     * while a task is queued or running.
     */
    final ExecutorService pairing = Executors.newSingleThreadExecutor();
    SharedPreferences link;
    ShopAvatarView avatar;
    TextView shop, status, details, progress;
    EditText code;
    AppUpdater updater;
    /**
     * Set by pair before a task is queued and cleared in the UI-thread post that shows its final
     * message.
     */
    volatile boolean pairingBusy = false;

    /**
     * Converts dp to pixels by screen density, rounded; at density 2.75, dp(16) is round(44.0),
     * which is 44.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /** Adds a padded white panel to parent and returns it. */
    LinearLayout card(LinearLayout parent) {
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable shape = new GradientDrawable(); shape.setColor(Color.WHITE); shape.setCornerRadius(dp(12)); panel.setBackground(shape);
        // Full width and content height, with 12dp below each card so stacked cards are spaced
        // apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(12); parent.addView(panel, params);
        return panel;
    }

    TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD); return view;
    }

    /**
     * Spacer: an empty view 1px wide whose height is the given dp.
     */
    void gap(LinearLayout parent, int dp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp))); }

    /** A primary button is filled with the accent colour and white text; others are plain. */
    Button button(String label, boolean primary, View.OnClickListener listener) {
        Button view = new Button(this); view.setText(label); view.setAllCaps(false); view.setOnClickListener(listener);
        if (primary) { view.setTextColor(Color.WHITE); GradientDrawable shape = new GradientDrawable(); shape.setColor(ACCENT); shape.setCornerRadius(dp(8)); view.setBackground(shape); }
        return view;
    }

    @Override protected void onCreate(Bundle state) {
        // The same "link" preferences that AgentSupport.state reads and that showLink renders.
        super.onCreate(state); link = getSharedPreferences("link", MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(16), dp(16), dp(16));
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Color.rgb(240, 244, 241)); scroll.addView(root);

        LinearLayout shopCard = card(root), row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); shopCard.addView(row);
        avatar = new ShopAvatarView(this); row.addView(avatar, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout names = new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL); names.setPadding(dp(12), 0, 0, 0); row.addView(names);
        // Placeholder shop name until showProfile replaces it in onResume.
        shop = text("尚未登录店铺", 18, INK, true); names.addView(shop);
        names.addView(text("店铺资料由电脑端登录后同步", 12, MUTED, false));

        LinearLayout linkCard = card(root); linkCard.addView(text("电脑直连", 16, INK, true));
        status = text("", 13, INK, false); linkCard.addView(status); details = text("", 12, MUTED, false); linkCard.addView(details);
        gap(linkCard, 10); code = new EditText(this); code.setHint("8位配对码 / 配对链接"); code.setInputType(InputType.TYPE_CLASS_TEXT); code.setSingleLine(true); linkCard.addView(code);
        progress = text("", 12, MUTED, false); linkCard.addView(progress); gap(linkCard, 8);
        linkCard.addView(button("扫码配对", false, v -> scan()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Reads the field's text at tap time, so typed or scanned input both reach pair.
        linkCard.addView(button("连接电脑", true, v -> pair(code.getText().toString())), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linkCard.addView(button("重新协商", false, v -> command("reconnect", "已请求重新协商")), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linkCard.addView(button("检测手机IP", false, v -> command("check_ip", "正在检测手机公网IP与NAT")), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Stop is a broadcast to LinkService.StopReceiver, not stopService, and the message is
        // shown at once without waiting for a result.
        linkCard.addView(button("停止", false, v -> { sendBroadcast(new Intent(this, LinkService.StopReceiver.class)); progress.setText("已停止手机代理"); }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // AppUpdater adds its panel to root after both cards, so it sits last, and it follows the
        // lifecycle calls below.
        updater = new AppUpdater(this, root);
        setContentView(scroll);
    }

    /**
     * The listener is active only while visible, so both redraws here pick up any changes made
     * while paused.
     */
    @Override protected void onResume() { super.onResume(); link.registerOnSharedPreferenceChangeListener(this); showProfile(); showLink(); updater.resume(); }
    @Override protected void onPause() { link.unregisterOnSharedPreferenceChangeListener(this); updater.pause(); super.onPause(); }
    /**
     * shutdownNow interrupts a pairing task that is still running.
     */
    @Override protected void onDestroy() { updater.destroy(); pairing.shutdownNow(); super.onDestroy(); }
    /**
     * Any changed key redraws the whole link card; the key itself is not inspected.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) { showLink(); }

    void showProfile() {
        // Fields are read with opt* calls, so a missing value gives an empty string.
        JSONObject profile = AgentProfile.read(this, new AgentVault(this)); String name = profile.optString("display_name"); Bitmap image = null;
        shop.setText(ShopProfilePolicy.title(profile.optString("account_id"), name));
        // Bad base64 throws and is swallowed, and bytes that do not decode give null, so
        // avatar.profile gets null instead of an image.
        try { byte[] raw = Base64.decode(profile.optString("avatar_base64"), Base64.NO_WRAP); image = BitmapFactory.decodeByteArray(raw, 0, raw.length); } catch (Exception ignored) {}
        avatar.profile(name, image);
    }

    void showLink() {
        String ip = link.getString("phone_ip", ""), verified = link.getString("verified_ip", "");
        // A saved status wins. Otherwise an empty saved code means not paired, and anything else
        // means the agent is not running. On a fresh install this gives 尚未配对电脑, as the first test
        // expects.
        status.setText(link.contains("status") ? link.getString("status", "") : AgentControl.current(this).code.isEmpty() ? "尚未配对电脑" : "手机代理未启动");
        // Each line has its own fallback. The phase defaults to STOPPED. The phone IP falls back
        // to ip_error, then to 未检测.
        details.setText("状态 " + link.getString("phase", "STOPPED") + "\n手机IP " + (!ip.isEmpty() ? ip : link.getString("ip_error", "未检测"))
                + "\n电脑核验出口 " + (verified.isEmpty() ? "未核验" : verified) + "\nNAT " + link.getString("nat_diagnostic", "未检测"));
    }

    /** Reaches a running service as the intent's action; a stopped agent is not started by it. */
    void command(String action, String message) {
        // enabled also runs the preference migration, and a failure there counts as stopped and
        // blocks the command.
        if (!AgentSupport.enabled(this)) { progress.setText("手机代理已停止，请先连接电脑"); return; }
        AgentSupport.start(this, action); progress.setText(message);
    }

    /**
     * Request 1 asks for the camera; once granted, onRequestPermissionsResult calls scan again,
     * which then opens the scanner as request 2.
     */
    void scan() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        else startActivityForResult(new Intent(this, ScanActivity.class), 2);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request != 1) return;
        // A denial, or an empty results array from an interrupted request, falls through to the
        // manual-code hint.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) scan(); else progress.setText("未获得相机权限，请输入8位数字配对码");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A scanned code fills the field and pairs at once. A cancelled scan or a missing "code"
        // extra does nothing.
        if (request == 2 && result == RESULT_OK && data != null && data.getStringExtra("code") != null) { code.setText(data.getStringExtra("code")); pair(data.getStringExtra("code")); }
    }

    /**
     * Runs off the UI thread. A link that replaces a channel is confirmed before it is saved, so a
     * refused one leaves the saved code as it was. The running service is stopped so the new
     * link is read at its next start.
     */
    void pair(String input) {
        String value = input.trim();
        // An empty entry returns before the busy flag is set, so it never blocks a later attempt.
        if (value.isEmpty()) { progress.setText("请输入电脑显示的8位配对码，或扫码配对"); return; }
        if (pairingBusy) return; pairingBusy = true; progress.setText("正在配对…");
        pairing.execute(() -> {
            String message;
            try {
                // Turns the code or link into the link string that is saved below. Its progress
                // text is posted to the UI thread as it goes.
                String result = PairingClient.resolve(this, value, text -> runOnUiThread(() -> progress.setText(text)));
                JSONObject parsed = LinkService.parse(result);
                if (parsed.has("replacement")) {
                    // The confirmation gets the stored shop account and the room of the currently
                    // saved code. If that code does not parse, the room is left out. The device id
                    // is empty when agent-device has none.
                    JSONObject remembered = new JSONObject().put("account_id", AgentProfile.read(this, new AgentVault(this)).optString("account_id"));
                    try { remembered.put("paired_room", LinkService.parse(AgentControl.current(this).code).getString("room")); } catch (Exception ignored) {}
                    ChannelReplacement.confirm(this, parsed, remembered, getSharedPreferences("agent-device", MODE_PRIVATE).getString("device", ""));
                }
                // Reached only after any replacement was confirmed, since a throw from confirm
                // skips straight to the catch.
                AgentControl.save(this, true, result);
                // Stopping first means the start below creates a service that reads the newly
                // saved link, and the watchdog alarm is then set at RECOVERY_MS.
                stopService(new Intent(this, LinkService.class));
                AgentSupport.start(this, "paired"); AgentSupport.schedule(this, AgentLoopPolicy.RECOVERY_MS);
                message = "配对成功，正在通过手机流量连接电脑";
            } catch (Exception e) {
                String reason = e.getMessage();
                // A null message gives the generic hint. A message starting with REPLACEMENT_ is
                // wrapped as a refused replacement that keeps the old pairing. Any other message
                // is shown after 配对失败：.
                message = reason == null ? "配对信息无效，请核对后重试" : reason.startsWith("REPLACEMENT_") ? "更换通道未通过核验（" + reason + "），原配对保留" : "配对失败：" + reason;
            }
            // shown is a final copy for the lambda, and the busy flag is cleared in the same UI
            // task that shows the outcome.
            String shown = message; runOnUiThread(() -> { pairingBusy = false; progress.setText(shown); });
        });
    }
}
