/*
 * Tests the phone's link to the desktop after LinkedPhone has paired it and answered the first
 * offer. It covers the answer and pings, the TCP channel's host policy, the IP and NAT check,
 * renegotiation, stopping from the notification, and the link, host and address rules. press()
 * clicks a button and then delivers the intent it started to the running service controller,
 * because Robolectric records started services without running them. Results are read from the
 * "link" preferences, the room's message lists and the service's fields.
 */
package com.zenrotro.phonelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends LinkedPhone {
    /** What MainActivity's button asks of the service, handed to it as the host would. */
    void press(MainActivity screen, String label) {
        Phone.findButton(screen.getWindow().getDecorView(), label).performClick();
        // startId 2, following the 1 used when the link was brought up.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    @Test public void answersOfferPingsAndShowsVerifiedEgress() throws Exception {
        // The first answer the phone sent must carry the room's current epoch.
        JSONObject answer = room.fromPhone.stream().filter(m -> "answer".equals(m.optString("type"))).findFirst().get();
        assertEquals(room.epoch, answer.getString("epoch"));
        // A pong arrives over the link and reports the phone's path as cellular.
        assertTrue(room.await(m -> "pong".equals(m.optString("type")), 5_000).getBoolean("cellular"));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen must show the egress address the desktop verified, together with the
        // connected status line.
        Phone.until(() -> Phone.screen(screen).contains("电脑核验出口 127.0.0.1") && Phone.screen(screen).contains("已连接 · 电脑已核验手机代理出口"), 5_000);
    }

    @Test public void tcpChannelToRefusedHostGetsOkFalseAndCloses() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Asks for a TCP pipe to a host outside the allowed list; received is a thread-safe list
        // of what the phone sends back.
        DataChannel pipe = room.tcp("example.com", 443, received);
        Phone.until(() -> pipe.state() == DataChannel.State.CLOSED, 5_000);
        // Exactly one reply, ok false, and no pipe left open on the phone.
        assertEquals(List.of("{\"ok\":false}"), received);
        assertTrue(service.get().pipes.isEmpty());
    }

    @Test public void checkIpRunsStunAndRefusesLoopbackAddress() throws Exception {
        // The start-up check must have written both keys before they are cleared, so the press
        // below produces fresh results.
        Phone.until(() -> link.contains("nat_diagnostic") && link.contains("ip_error"), 10_000);
        // fromPhone is cleared as well, so the nat_probe match below can only come from this
        // check.
        link.edit().remove("nat_diagnostic").remove("ip_error").commit(); room.fromPhone.clear();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(screen, "检测手机IP");
        // The public IP lookup fails while the NAT text reports the same port mapping from two
        // servers.
        Phone.until(() -> Phone.screen(screen).contains("手机IP 手机公网IP查询失败，可手动重试") && Phone.screen(screen).contains("NAT 两服务器端口映射相同"), 10_000);
        Phone.until(() -> room.fromPhone.stream().anyMatch(m -> "SAME_MAPPING_ON_TWO_PORTS".equals(m.optJSONObject("nat_probe") == null ? null : m.optJSONObject("nat_probe").optString("mapping"))), 5_000);
        // No phone IP is stored after the failure.
        assertEquals("", link.getString("phone_ip", ""));
    }

    @Test public void reconnectDropsThePeerAndAnswersTheNextOffer() throws Exception {
        // The first channel and epoch are kept to tell the next ones apart.
        DataChannel first = room.channel; String firstEpoch = room.epoch;
        press(Robolectric.buildActivity(MainActivity.class).setup().get(), "重新协商");
        // Renegotiating closes the current channel and returns the phase to waiting for the
        // desktop.
        Phone.until(() -> first.state() == DataChannel.State.CLOSED && "WAITING_PC".equals(link.getString("phase", "")), 5_000);
        assertFalse(service.get().linked);
        room.offer();
        Phone.until(() -> room.channel != first && "ONLINE".equals(link.getString("phase", "")), 20_000);
        // The new answer must carry an epoch different from the first.
        assertTrue(room.fromPhone.stream().anyMatch(m -> "answer".equals(m.optString("type")) && !firstEpoch.equals(m.optString("epoch"))));
    }

    @Test public void stopFromNotificationStaysStopped() throws Exception {
        // An alarm is scheduled first, so the stop can be shown to cancel it.
        AgentSupport.schedule(app, AgentLoopPolicy.RECOVERY_MS);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // The first action on notification 1 is the stop.
        shown.actions[0].actionIntent.send();
        Phone.until(() -> shadowOf(app).getNextStoppedService() != null, 5_000);
        // Destroying completes the stop that the service requested.
        service.destroy();
        assertFalse(AgentControl.current(app).enabled);
        // Stopping clears enabled but keeps the pairing code.
        assertEquals(room.link(), AgentControl.current(app).code);
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        // A restart broadcast afterwards must not start the service again.
        new AgentRestartReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("STOPPED", link.getString("phase", ""));
    }

    /** The rules that the link rests on: the link format, the proxy's allowed hosts and public addresses. */
    @Test public void parseAllowedAndPublicAddressRules() throws Exception {
        // A copy of the room's valid link payload; each case changes one field.
        JSONObject good = new JSONObject(room.link.toString());
        for (String bad : new String[]{"server=http://pairing.example", "server=https://pairing.example/x", "server=https://u@pairing.example",
                "room=ABC", "phone=12", "secret=zz", "v=3", "stun=", "stun=turn:x", "stun=stun:a b", "stun=stun:a,stun:b,stun:c,stun:d"}) {
            // Splits on the first "=" only, so a value keeps any later "=".
            JSONObject changed = new JSONObject(good.toString()); String[] pair = bad.split("=", 2);
            // stun values are comma-separated and become a JSON array; "stun=" gives an empty
            // list.
            if (pair[0].equals("stun")) changed.put("stun", new org.json.JSONArray(pair[1].isEmpty() ? List.of() : List.of(pair[1].split(","))));
            else if (pair[0].equals("v")) changed.put("v", 3); else changed.put(pair[0], pair[1]);
            // Re-encoded in link form: "YDP2." plus URL-safe Base64 without line breaks.
            try { LinkService.parse("YDP2." + android.util.Base64.encodeToString(changed.toString().getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP)); fail(bad); } catch (Exception expected) {}
        }
        // A link missing its first five characters and a 6,000-character payload are both refused.
        for (String bad : new String[]{room.link().substring(5), "YDP2." + "A".repeat(6000)})
            try { LinkService.parse(bad); fail(bad); } catch (Exception expected) {}
        LinkService proxy = service.get();
        // Allowed on 443: the pairing host, listed domains and their subdomains in any letter
        // case, and public IPv4 and IPv6 literals.
        for (String host : new String[]{"pairing.example", "goofish.com", "m.taobao.com", "G.ALICDN.COM", "8.8.8.8", "2001:4860::8888"}) assertTrue(host, proxy.allowed(host, 443));
        for (String host : new String[]{"nottaobao.com", "example.com", "127.0.0.1", "10.1.2.3", "100.64.0.1", "::1", "m_x.taobao.com"}) assertFalse(host, proxy.allowed(host, 443));
        // Allowed hosts are refused on any port but 443.
        assertFalse(proxy.allowed("pairing.example", 80)); assertFalse(proxy.allowed("goofish.com", 8443));
        for (String ip : new String[]{"1.1.1.1", "100.128.0.1", "198.20.0.1", "192.1.0.1", "2400:cb00::1"}) assertTrue(ip, LinkService.publicAddress(InetAddress.getByName(ip)));
        // Inside reserved ranges: this-network, multicast, the last shared address, benchmarking,
        // documentation, private and link-local IPv4, IPv6 unique-local and link-local, and
        // ::ffff:0:1.
        for (String ip : new String[]{"0.1.2.3", "224.0.0.1", "100.127.255.255", "198.19.0.1", "192.0.2.1", "192.168.1.1", "169.254.1.1", "fc00::1", "fe80::1", "::ffff:0:1"})
            assertFalse(ip, LinkService.publicAddress(InetAddress.getByName(ip)));
    }
}
