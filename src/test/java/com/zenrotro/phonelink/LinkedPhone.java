package com.zenrotro.phonelink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
        Phone.until(() -> "ONLINE".equals(link.getString("phase", "")) && !link.getString("verified_ip", "").isEmpty(), 20_000);
    }

    @After public void stop() { service.destroy(); }
}
