/*
 * Runs the in-app update flow and its settings card in the host layout. It fetches a release
 * manifest over HTTPS, hands the package download to the system DownloadManager, and polls it once
 * a second while the screen is resumed. When the download finishes it stages the file through
 * UpdateFiles and opens the system installer through a content URI. Progress lives in the
 * "app-updater" preferences (available, checked_at, download_id, download_manifest, download_path,
 * verified_sha), so a stored download_id of zero or more means a download is in progress.
 * Background work goes through task(), which sets busy, and the host must call resume, pause and
 * destroy in step with its own lifecycle.
 */
package com.zenrotro.phonelink;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// User-controlled in-app updates. Network IO runs on a single worker, one task at a time,
// and the staged package is verified again right before the system installer is launched.
final class AppUpdater {
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    static final long CHECK_INTERVAL = 6L * 60L * 60L * 1000L;
    final MainActivity activity;
    final SharedPreferences prefs;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, and tick
     * runs there.
     */
    final Handler handler = new Handler();
    final DownloadManager downloads;
    final TextView status;
    final TextView source;
    final Button check;
    final Button action;
    final Button cancel;
    /**
     * Volatile because both the worker thread and the UI thread read these flags.
     */
    volatile boolean destroyed = false;
    volatile boolean busy = false;
    boolean resumed = false;
    /**
     * The last manifest that parsed, which may be no newer than the running build; render() hides
     * the action button in that case.
     */
    UpdateRelease release;
    String message = "可在这里检查新版，不用到网站找安装包";
    /**
     * Reposts itself every second while resumed. It polls only when no task is running and a
     * download id is stored, and stops once pause() removes it or destroy() sets destroyed.
     */
    final Runnable tick = new Runnable() { public void run() {
        if (!resumed || destroyed) return; if (!busy && downloadId() >= 0) poll();
        handler.postDelayed(this, 1000L); } };

    AppUpdater(MainActivity host, LinearLayout parent) {
        activity = host; prefs = host.getSharedPreferences("app-updater", Context.MODE_PRIVATE);
        downloads = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
        LinearLayout panel = host.card(parent); panel.addView(host.text("应用更新", 16, MainActivity.INK, true));
        panel.addView(host.text("当前版本  " + BuildInfo.VERSION_NAME, 12, MainActivity.MUTED, false)); host.gap(panel, 10);
        status = host.text(message, 12, MainActivity.MUTED, false); panel.addView(status);
        source = host.text("更新服务：update.example · 安装保留配对和店铺", 11, MainActivity.MUTED, false); panel.addView(source);
        host.gap(panel, 12); check = host.button("检查更新", false, v -> check(true)); panel.addView(check, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        host.gap(panel, 8); action = host.button("下载更新", true, v -> { if (release != null && ready(release)) install(); else confirmDownload(); });
        panel.addView(action, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); cancel = host.button("取消下载", false, v -> cancelDownload()); panel.addView(cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A stored manifest that fails to parse is ignored and leaves release null.
        try { String saved = prefs.getString("available", ""); if (!saved.isEmpty()) release = new UpdateRelease(saved); } catch (Exception ignored) {}
        // cleanupInstalled() runs before render() so its "updated" message is what first appears.
        cleanupInstalled(); render();
    }

    /**
     * -1 is the "no download" sentinel that every downloadId() >= 0 check relies on.
     */
    long downloadId() { return prefs.getLong("download_id", -1); }
    /**
     * A negative id counts as discarded. It returns false only when DownloadManager.remove throws,
     * and cancelDownload() keeps the id in that case.
     */
    boolean discard(long id) { if (id < 0) return true; try { downloads.remove(id); return true; } catch (Exception error) { return false; } }
    /**
     * Rebuilds the release the current download belongs to; a missing or unparsable envelope gives
     * null.
     */
    UpdateRelease target() { try { return new UpdateRelease(prefs.getString("download_manifest", "")); } catch (Exception error) { return null; } }
    /**
     * Ready only when the stored verified_sha matches this release and UpdateFiles.ready names an
     * existing file; any exception counts as not ready.
     */
    boolean ready(UpdateRelease item) { try { return item != null && item.sha.equals(prefs.getString("verified_sha", "")) && UpdateFiles.ready(activity, item).isFile(); } catch (Exception error) { return false; } }
    /**
     * Moves work onto the UI thread and drops it if this updater or the activity has gone away, so
     * worker results never touch dead views.
     */
    void ui(Runnable work) { activity.runOnUiThread(() -> { if (!destroyed && !activity.isFinishing() && !activity.isDestroyed()) work.run(); }); }
    void setStatus(String text) { ui(() -> { message = text; render(); }); }

    /**
     * Derives every button state from busy, the stored download id and release, so callers only
     * update fields and call render().
     */
    void render() {
        if (destroyed) return; boolean downloading = downloadId() >= 0;
        boolean updateAvailable = release != null && UpdatePolicy.newer(release.code, BuildInfo.VERSION_CODE);
        status.setText(message); check.setEnabled(!busy && !downloading); check.setText(busy ? "正在处理…" : "检查更新");
        action.setVisibility(updateAvailable && !downloading ? View.VISIBLE : View.GONE); action.setEnabled(!busy);
        // The label switches to "install" only after ready() confirms a verified file, which is
        // the same test the action button's click handler uses.
        if (updateAvailable) action.setText(ready(release) ? "安装更新 " + release.version : "下载 " + release.version + "（" + release.megabytes() + "）");
        cancel.setVisibility(downloading ? View.VISIBLE : View.GONE); cancel.setEnabled(!busy);
    }

    /**
     * Expects the UI thread. A second call while busy is dropped silently rather than queued. busy
     * is cleared in finally, so it is reset even if the work throws.
     */
    void task(Runnable work) {
        if (busy || destroyed) return; busy = true; render();
        worker.execute(() -> { try { work.run(); } finally { ui(() -> { busy = false; render(); }); } });
    }

    void check(boolean offerDownload) {
        // No check runs while a download is tracked, so the stored manifest cannot change under an
        // active download.
        if (busy || downloadId() >= 0) return;
        task(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("https://update.example/updates/android-stable.json").openConnection();
                // Redirects are not followed, so a 3xx response fails the status test below.
                connection.setConnectTimeout(8_000); connection.setReadTimeout(8_000); connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false); connection.setRequestProperty("Cache-Control", "no-cache"); String text;
                try {
                    if (connection.getResponseCode() != 200) throw new IOException();
                    ByteArrayOutputStream read = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[2048]; int count;
                        // The body is capped at 32,768 bytes. Sixteen full 2,048-byte reads reach
                        // exactly 32,768 and pass, and one more byte aborts.
                        while ((count = input.read(buffer)) != -1) { read.write(buffer, 0, count); if (read.size() > 32_768) throw new IOException(); }
                    }
                    text = read.toString("UTF-8");
                } finally { connection.disconnect(); }
                // The manifest is parsed before anything is saved. The catch still stamps
                // checked_at, so resume() does not retry until the interval passes again.
                UpdateRelease latest = new UpdateRelease(text);
                // commit() is synchronous, so a failed write becomes the error path instead of
                // being lost.
                if (!prefs.edit().putString("available", text).putLong("checked_at", System.currentTimeMillis()).commit()) throw new IOException();
                ui(() -> { release = latest; message = UpdatePolicy.newer(latest.code, BuildInfo.VERSION_CODE) ? "发现新版本 " + latest.version + " · " + latest.megabytes() + "\n" + latest.notes : "当前已是最新版本 " + BuildInfo.VERSION_NAME; render();
                    // The confirmation dialog is offered only when the screen is still resumed,
                    // because the check may finish after the user has left.
                    if (offerDownload && resumed && UpdatePolicy.newer(latest.code, BuildInfo.VERSION_CODE)) confirmDownload(); });
            } catch (Exception error) { prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply(); setStatus("更新检查未完成：网络不可用或版本信息校验失败，请稍后重试"); }
        });
    }

    void confirmDownload() {
        // Repeats render()'s conditions because the dialog can also be reached from a check
        // result.
        if (release == null || downloadId() >= 0 || !UpdatePolicy.newer(release.code, BuildInfo.VERSION_CODE)) return;
        // Captures the release so that a later check replacing release cannot change what the
        // dialog downloads.
        final UpdateRelease item = release;
        new AlertDialog.Builder(activity).setTitle("更新到 " + item.version + "？")
                .setMessage("安装包 " + item.megabytes() + "，可使用 Wi-Fi 或移动数据下载。\n\n" + item.notes + "\n\n覆盖安装会保留原配对和店铺；最后由系统确认安装。")
                .setNegativeButton("稍后", null).setPositiveButton("下载更新", (dialog, value) -> download(item)).show();
    }

    void download(UpdateRelease item) {
        task(() -> {
            long id = -1;
            try {
                // getExternalFilesDir returns null when shared storage is unavailable.
                File downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); if (downloadDir == null) throw new IOException();
                File saved = new File(downloadDir, "phone-update-" + item.code + ".apk");
                // A leftover file with the target name is removed first; if it cannot be deleted,
                // the download does not start.
                if (saved.exists() && !saved.delete()) throw new IOException();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.url)).setTitle("鱼店手机执行端 " + item.version)
                        .setDescription("下载完成后回到本应用校验并安装").setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setAllowedOverRoaming(false).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, saved.getName());
                // The id is kept in a local so the catch can discard an already-enqueued download
                // when the preference write fails.
                id = downloads.enqueue(request);
                // Clearing verified_sha stops an earlier verification from marking this new file
                // as ready.
                if (!prefs.edit().putLong("download_id", id).putString("download_manifest", item.envelope).putString("download_path", saved.getAbsolutePath()).remove("verified_sha").commit()) throw new IOException();
                setStatus("正在下载 " + item.version + "，切到后台也可继续；完成后回到本页安装");
            } catch (Exception error) { discard(id); prefs.edit().remove("download_id").apply(); setStatus("下载未能启动，请检查可用空间、网络和系统下载管理器后重试"); }
        });
    }

    void poll() {
        task(() -> {
            // The id is read again on the worker because it may have been cleared since tick
            // scheduled this poll.
            long id = downloadId(); if (id < 0) return; UpdateRelease item = target();
            try {
                if (item == null) throw new IOException();
                try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
                    if (cursor == null || !cursor.moveToFirst()) throw new IOException();
                    int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (state == DownloadManager.STATUS_SUCCESSFUL) {
                        setStatus("下载完成，正在核对安装包完整性与签名…");
                        File actual = new File(prefs.getString("download_path", ""));
                        File expected = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "phone-update-" + item.code + ".apk");
                        // The recorded path must resolve to the same canonical file as the
                        // expected name for this manifest, otherwise the result is rejected.
                        if (!actual.getCanonicalFile().equals(expected.getCanonicalFile())) throw new IOException();
                        // Staging failures throw into the catch, which clears the download state
                        // and both keys.
                        UpdateFiles.stage(activity, actual, item);
                        // The verified sha and the removal of download_id are committed together,
                        // and the DownloadManager entry is discarded only afterward.
                        if (!prefs.edit().putString("verified_sha", item.sha).remove("download_id").commit()) throw new IOException();
                        discard(id); setStatus("更新已下载并通过校验，点击“安装更新”继续；原配对和店铺保留");
                    } else if (state == DownloadManager.STATUS_FAILED) throw new IOException();
                    else if (state == DownloadManager.STATUS_PAUSED) setStatus("下载已暂停，正在等待可用网络；也可取消后重新下载");
                    else { long bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // Progress is clamped to 0–100. For example, 5,000,000 of 20,000,000 bytes
                        // gives 25. A size of zero throws and takes the failure path.
                        int progress = (int) Math.max(0L, Math.min(100L, bytes * 100L / item.size)); setStatus("正在下载 " + item.version + " · " + progress + "%（" + item.megabytes() + "）"); }
                }
            } catch (Exception error) { discard(id); prefs.edit().remove("download_id").remove("verified_sha").apply(); setStatus("下载失败或安装包校验未通过，未安装；请点击下载重试"); }
        });
    }

    /**
     * Runs directly on the UI thread, not through task(). If removal fails, the id stays so the
     * user can retry.
     */
    void cancelDownload() {
        boolean removed = discard(downloadId()); if (removed) prefs.edit().remove("download_id").remove("verified_sha").apply();
        message = removed ? "下载已取消，原连接和店铺数据没有变化" : "系统下载管理器暂时不可用，取消尚未确认，请稍后重试";
        render();
    }

    /**
     * Uses the field release, which must still pass ready(); a failed re-verification clears
     * verified_sha so the button returns to "download".
     */
    void install() {
        final UpdateRelease item = release;
        if (item == null || !ready(item)) return;
        // Without permission to install unknown apps, it only opens the settings page, and the
        // user must tap install again afterward.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle("允许本应用安装更新").setMessage("Android 需要你允许“安装未知应用”。仅用于本应用的覆盖升级；开启后返回本页，再点一次安装更新。")
                    .setNegativeButton("稍后", null).setPositiveButton("前往设置", (dialog, value) -> {
                        try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); }
                        catch (Exception error) { message = "无法打开安装权限，请在系统应用设置中允许安装更新"; render(); }
                    }).show(); return;
        }
        task(() -> {
            try {
                // The file is verified again on the worker right before the installer starts,
                // because it may have changed since it was staged.
                File file = UpdateFiles.ready(activity, item); UpdateFiles.verify(activity, file, item);
                ui(() -> { try {
                    Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(activity.getPackageName() + ".updates")
                            .appendPath("apk").appendPath(file.getName()).build();
                    // The read-grant flag, together with the ClipData below, gives the installer
                    // access to this content URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("应用更新", uri)); activity.startActivity(intent);
                    message = "已打开系统安装界面，请确认覆盖安装；不需要卸载旧版"; render();
                } catch (Exception error) { message = "无法打开系统安装器，请检查系统安装权限后重试"; render(); } });
            } catch (Exception error) { prefs.edit().remove("verified_sha").apply(); setStatus("安装包复核未通过，未启动安装，请重新下载"); }
        });
    }

    /**
     * Runs when the stored download target is not newer than the running build, for example after
     * the update was installed. It then drops the download entry, the staged file and every
     * download key.
     */
    void cleanupInstalled() {
        UpdateRelease item = target(); if (item == null || UpdatePolicy.newer(item.code, BuildInfo.VERSION_CODE)) return;
        discard(downloadId()); try { File old = UpdateFiles.ready(activity, item); if (old.exists()) old.delete(); } catch (Exception ignored) {}
        prefs.edit().remove("download_id").remove("download_manifest").remove("download_path").remove("verified_sha").apply(); message = "已更新到 " + BuildInfo.VERSION_NAME + "，原配对和店铺继续保留";
    }

    /**
     * Removing tick before posting it keeps a single copy running. A check starts when no download
     * is tracked and the clock has gone backwards or more than six hours have passed; a never-set
     * checked_at of 0 always triggers one.
     */
    void resume() { if (destroyed) return; resumed = true; handler.removeCallbacks(tick); handler.post(tick); long last = prefs.getLong("checked_at", 0L); long now = System.currentTimeMillis(); if (downloadId() < 0 && (now < last || now - last > CHECK_INTERVAL)) check(false); render(); }
    void pause() { resumed = false; handler.removeCallbacks(tick); }
    /**
     * shutdown() lets a running task finish, but ui() drops its result once destroyed is set.
     */
    void destroy() { destroyed = true; pause(); worker.shutdown(); }
}
