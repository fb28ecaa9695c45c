/*
 * Test helper for the device itself. cellular() installs a cellular network with internet
 * capability. until() polls a condition, hands that network to each new network request and runs
 * the main looper. findButton() and screen() read an activity's view tree.
 */
package com.zenrotro.phonelink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The device under test: its cellular network, its main looper and its screen. */
final class Phone {
    /**
     * Set by cellular(); until() hands out nothing while it is null.
     */
    static Network cellular;
    /**
     * An identity set, so each callback object is answered once whatever its equals() does.
     */
    static final Set<ConnectivityManager.NetworkCallback> given = Collections.newSetFromMap(new IdentityHashMap<>());

    static ConnectivityManager connectivity() { return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE); }

    /** A cellular network with internet; each request for one is answered with it by until(). */
    static Network cellular() {
        // given is cleared with each new network, so callbacks already answered get it again; the
        // network id is 101.
        given.clear(); cellular = ShadowNetwork.newInstance(101);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity()).setNetworkCapabilities(cellular, capabilities);
        return cellular;
    }

    /** Runs the main looper and hands the cellular network to new requests until done. */
    static void until(BooleanSupplier done, long millis) throws InterruptedException {
        // Polls every 20 ms; the deadline is checked after the condition, so a condition met on
        // the last pass still returns.
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
            // Callbacks registered since the last pass get onAvailable with the cellular network,
            // each only once.
            if (cellular != null) for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks())
                if (given.add(callback)) callback.onAvailable(cellular);
            // Runs pending main-thread work, so UI updates and posted callbacks happen before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // An AssertionError fails the calling test.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    static Button findButton(View view, String label) {
        // contentEquals compares the label with the button's CharSequence text.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        // Depth-first, so the first match in child order wins; null when no button matches.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { Button found = findButton(((ViewGroup) view).getChildAt(i), label); if (found != null) return found; }
        return null;
    }

    /**
     * All visible text, one line per TextView, button labels included.
     */
    static String screen(Activity activity) { StringBuilder out = new StringBuilder(); texts(activity.getWindow().getDecorView(), out); return out.toString(); }
    static void texts(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
