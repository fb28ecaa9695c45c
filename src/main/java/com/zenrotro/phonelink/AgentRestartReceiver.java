/*
 * On each broadcast, calls AgentSupport.cancel and stops if the agent is disabled. Otherwise it
 * starts the service with reason "recover" when the service heartbeat is stale, then calls
 * AgentSupport.schedule with RECOVERY_MS of 45,000 ms.
 */
package com.zenrotro.phonelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AgentRestartReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!AgentSupport.enabled(context)) { AgentSupport.cancel(context); return; }
        // Restart the service when its heartbeat is missing or older than 30 seconds.
        AgentSupport.State state = AgentSupport.state(context);
        // The heartbeat is measured on elapsedRealtime, so wall-clock changes don't affect it. A
        // missing heartbeat reads as 0, which is never fresh.
        if (!AgentLoopPolicy.fresh(SystemClock.elapsedRealtime(),
                state.getLong("service_heartbeat_elapsed", 0L), 30_000L)) AgentSupport.start(context, "recover");
        AgentSupport.schedule(context, AgentLoopPolicy.RECOVERY_MS);
    }
}
