/*
 * On any broadcast it receives, when AgentSupport.enabled is true it starts the agent with reason
 * "boot_or_update" and schedules a recovery run.
 */
package com.zenrotro.phonelink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AgentSupport.enabled(context)) {
            AgentSupport.start(context, "boot_or_update");
            AgentSupport.schedule(context, AgentLoopPolicy.RECOVERY_MS);
        }
    }
}
