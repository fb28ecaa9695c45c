/*
 * Checks the restart path without a live link. Boot and package-update broadcasts, the watchdog
 * alarm and the control file together decide whether the service starts. Each test saves
 * AgentControl state for a freshly issued link, sends broadcasts or fires the next scheduled alarm
 * itself, then reads the next started service's action and the next alarm. The heartbeat stored as
 * service_heartbeat_elapsed in the "link" preferences decides whether a firing check restarts the
 * service.
 */
package com.zenrotro.phonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.Desktop;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    Application app;
    String link;

    /**
     * Only the link text is needed; no pairing is performed.
     */
    @Before public void paired() { app = RuntimeEnvironment.getApplication(); link = Desktop.issue().link(); }

    ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }
    /**
     * setPackage limits the broadcast to this app's receivers; idling the looper runs them.
     */
    void broadcast(String action) { app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())); shadowOf(Looper.getMainLooper()).idle(); }
    /** The watchdog alarm goes off as the system would deliver it. */
    void fire() throws Exception { alarms().peekNextScheduledAlarm().operation.send(); shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Each call consumes one started service; null when none was started since the last call.
     */
    String started() { Intent next = shadowOf(app).getNextStartedService(); return next == null ? null : next.getAction(); }

    @Test public void bootStartsTheEnabledAgentAndSchedulesTheCheck() throws Exception {
        AgentControl.save(app, true, link);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            broadcast(action);
            assertEquals("boot_or_update", started());
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
            // The check is set 45,000 ms ahead on the wake-up elapsed clock.
            assertEquals(SystemClock.elapsedRealtime() + 45_000, alarm.triggerAtTime);
        }
    }

    @Test public void checkRestartsOnlyAStaleOrMissingHeartbeat() throws Exception {
        AgentControl.save(app, true, link); AgentSupport.schedule(app, AgentLoopPolicy.RECOVERY_MS);
        // A fresh heartbeat at the current elapsed time.
        app.getSharedPreferences("link", 0).edit().putLong("service_heartbeat_elapsed", SystemClock.elapsedRealtime()).commit();
        // At 29,999 ms the heartbeat still counts as fresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_999));
        fire(); assertNull(started());
        // The check reschedules itself 45,000 ms ahead.
        assertEquals(SystemClock.elapsedRealtime() + 45_000, alarms().peekNextScheduledAlarm().triggerAtTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // At 30,000 ms the heartbeat is stale and the service starts with action "recover".
        fire(); assertEquals("recover", started());
        app.getSharedPreferences("link", 0).edit().remove("service_heartbeat_elapsed").commit();
        // A missing heartbeat also restarts the service.
        fire(); assertEquals("recover", started());
        assertTrue(alarms().peekNextScheduledAlarm() != null);
    }

    /** Disabled, corrupt and older states: the check cancels itself, a corrupt file is off, and old preferences move into the file. */
    @Test public void disabledCorruptAndOlderControlStates() throws Exception {
        AgentControl.save(app, false, link); AgentSupport.schedule(app, 45_000);
        // A check that fires while disabled starts nothing and cancels itself.
        fire(); assertNull(started()); assertNull(alarms().peekNextScheduledAlarm());

        // The control file is overwritten with bytes it cannot hold, while the old preferences
        // still say enabled with this link.
        Files.write(AgentControl.file(app).toPath(), new byte[]{1, 2, 3, 4, 5});
        app.getSharedPreferences("link", 0).edit().putBoolean("enabled", true).putString("code", link).commit();
        // A corrupt file counts as disabled; the old preferences are not used in its place.
        broadcast(Intent.ACTION_BOOT_COMPLETED); assertNull(started()); assertFalse(AgentSupport.enabled(app));

        assertTrue(AgentControl.file(app).delete());
        // With no file, boot moves the old preferences into a new file and starts the service.
        broadcast(Intent.ACTION_BOOT_COMPLETED); assertEquals("boot_or_update", started());
        AgentControlFile.Value migrated = AgentControlFile.read(AgentControl.file(app));
        assertTrue(migrated.enabled); assertEquals(link, migrated.code);
    }
}
