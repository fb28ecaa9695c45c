package com.zenrotro.phonelink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.webrtc.DataChannel;

import standin.Desktop;
import standin.Hosts;

/** A paired phone whose link to the desktop stand-in is online. */
abstract class LinkedPhone {
    Application app;
    Desktop.Room room;
    ServiceController<LinkService> service;
    SharedPreferences link;

    /** Paired from the screen with cellular, the service started as pairing asks, and the desktop's first offer answered. */
    @Before public void online() throws Exception {
        Hosts.start(); Phone.cellular(); app = RuntimeEnvironment.getApplication(); link = app.getSharedPreferences("link", 0); room = Desktop.issue();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen.code.setText(room.code); Phone.findButton(screen.getWindow().getDecorView(), "连接电脑").performClick();
        Phone.until(() -> screen.progress.getText().toString().startsWith("配对成功"), 20_000);
        service = Robolectric.buildService(LinkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Phone.until(() -> "WAITING_PC".equals(link.getString("phase", "")), 10_000);
        room.offer();
        // The desktop may be online before the phone's answer request returns; its worker ends first.
        Phone.until(() -> "ONLINE".equals(link.getString("phase", "")) && !link.getString("verified_ip", "").isEmpty() && service.get().answerSent, 20_000);
    }

    /**
     * The service's threads and the engine's close callbacks end before the next test: a late
     * status() would build its stop PendingIntent into that test, with this test's context.
     */
    @After public void stop() throws Exception {
        service.destroy(); LinkService stopped = service.get();
        stopped.polling.awaitTermination(10, TimeUnit.SECONDS); stopped.workers.awaitTermination(10, TimeUnit.SECONDS);
        Phone.until(() -> room.channel == null || room.channel.state() == DataChannel.State.CLOSED, 5_000);
    }
}
