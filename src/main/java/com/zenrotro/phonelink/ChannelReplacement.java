/*
 * Confirms a server-side room replacement for a paired phone over mobile data. allowed takes the
 * replacement block from the link JSON and passes its fields, with the remembered pairing, to
 * ChannelSwitchPolicy. confirm runs that check again, waits for a cellular network and posts the
 * confirmation through PairingClient.request on that network. It then checks the returned receipt
 * against the link. Once the network request is made, a finally block unregisters the callback
 * whether confirm succeeds or throws.
 */
package com.zenrotro.phonelink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ChannelReplacement {
    /**
     * Returns false when the link has no replacement object; missing string fields become empty
     * strings through optString, and those fail the policy's 32-hex-character checks.
     */
    static boolean allowed(JSONObject link, JSONObject rememberedPairing) {
        JSONObject replacement = link.optJSONObject("replacement");
        return replacement != null && ChannelSwitchPolicy.allowed(
                replacement.optString("id"), replacement.optString("source_room"),
                link.optString("room"), replacement.optString("account_id"),
                rememberedPairing.optString("paired_room"), rememberedPairing.optString("account_id"));
    }

    static void confirm(Context context, JSONObject link, JSONObject rememberedPairing,
            String authenticatedDevice) throws Exception {
        if (!allowed(link, rememberedPairing)) throw new Exception("REPLACEMENT_SCOPE_INVALID");
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The latch and the one-slot array carry the first available network from the callback
        // thread to this waiting thread.
        CountDownLatch ready = new CountDownLatch(1);
        Network[] selected = {null};
        NetworkCallback callback = new NetworkCallback() {
            public void onAvailable(Network network) { selected[0] = network; ready.countDown(); }
        };
        manager.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
        try {
            // If no cellular network appears within twelve seconds, confirm throws and the finally
            // block releases the request.
            if (!ready.await(12, TimeUnit.SECONDS)) throw new Exception("REPLACEMENT_CELLULAR_UNAVAILABLE");
            JSONObject replacement = link.getJSONObject("replacement");
            JSONObject result = PairingClient.request(selected[0], link.getString("server"),
                    "/v1/rooms/" + link.getString("room") + "/phone/replacements/" +
                    replacement.getString("id") + "/confirm", authenticatedDevice,
                    link.getString("phone"), new JSONObject().put("confirm", true));
            // The receipt must report COMPLETE and echo the same replacement id, source room and
            // target room, so a response describing any other replacement is rejected.
            if (!"COMPLETE".equals(result.optString("state")) ||
                    !replacement.getString("id").equals(result.optString("id")) ||
                    !replacement.getString("source_room").equals(result.optString("source")) ||
                    !link.getString("room").equals(result.optString("target")))
                throw new Exception("REPLACEMENT_RECEIPT_INVALID");
        } finally { manager.unregisterNetworkCallback(callback); }
    }
}
