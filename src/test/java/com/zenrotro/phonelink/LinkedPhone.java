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

    /** A paired phone with cellular: the service started as AgentSupport.start asks, and the desktop's first offer answered. */
    @Before public void online() throws Exception {
        Hosts.start(); Phone.cellular(); app = RuntimeEnvironment.getApplication(); link = app.getSharedPreferences("link", 0);
        room = Desktop.issue(); room.device = "phone-paired-device";
        app.getSharedPreferences("agent-device", 0).edit().putString("device", room.device).commit();
        AgentControl.save(app, true, room.link());
        AgentSupport.start(app, "paired");
        service = Robolectric.buildService(LinkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Phone.until(() -> "WAITING_PC".equals(link.getString("phase", "")), 10_000);
        room.offer();
        Phone.until(() -> "ONLINE".equals(link.getString("phase", "")) && !link.getString("verified_ip", "").isEmpty(), 20_000);
    }

    @After public void stop() { service.destroy(); }
}
