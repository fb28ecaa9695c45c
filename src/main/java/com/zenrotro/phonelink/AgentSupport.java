package com.zenrotro.phonelink;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Starts the link service and keeps its watchdog alarm.
 */
final class AgentSupport {
    /**
     * The service's heartbeat and status, as LinkService writes them to the "link" preferences.
     */
    static final class State {
        final SharedPreferences prefs;
        State(SharedPreferences prefs) { this.prefs = prefs; }
        long getLong(String key, long fallback) { return prefs.getLong(key, fallback); }
    }

    /**
     * Migrates the older preferences first. A failed migration or an unreadable file counts as
     * disabled.
     */
    static boolean enabled(Context context) {
        try { AgentControl.migrate(context); return AgentControl.current(context).enabled; } catch (Exception e) { return false; }
    }

    /**
     * The reason is the intent's action, so "check_ip" and "reconnect" reach a running service.
     */
    static void start(Context context, String reason) {
        context.startForegroundService(new Intent(context, LinkService.class).setAction(reason));
    }

    static PendingIntent alarm(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AgentRestartReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Inexact, on elapsed time, so clock changes do not move it. A new schedule replaces the old.
     */
    static void schedule(Context context, long delayMs) {
        context.getSystemService(AlarmManager.class).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, alarm(context));
    }

    static void cancel(Context context) { context.getSystemService(AlarmManager.class).cancel(alarm(context)); }

    static State state(Context context) { return new State(context.getSharedPreferences("link", Context.MODE_PRIVATE)); }
}
