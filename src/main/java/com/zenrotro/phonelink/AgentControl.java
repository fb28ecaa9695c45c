/*
 * Keeps the agent's enabled flag and code in a binary file in the app's files directory, and falls
 * back to the "link" shared preferences when that file is absent. current reads the state, migrate
 * creates the file once from the preferences, and save writes the file first and the preferences
 * second.
 */
package com.zenrotro.phonelink;

import android.content.Context;

import java.io.File;

final class AgentControl {
    static File file(Context context) { return new File(context.getFilesDir(), "agent-control.bin"); }

    static AgentControlFile.Value current(Context context) {
        File file = file(context);
        try {
            if (file.exists()) return AgentControlFile.read(file);
            return new AgentControlFile.Value(context.getSharedPreferences("link", Context.MODE_PRIVATE).getBoolean("enabled", false),
                    context.getSharedPreferences("link", Context.MODE_PRIVATE).getString("code", ""));
        } catch (Exception e) {
            // An unreadable control state counts as disabled.
            return new AgentControlFile.Value(false, "");
        }
    }

    static void migrate(Context context) throws Exception {
        // An existing file is only read, never rewritten, so a corrupt file makes migrate throw
        // instead of being replaced.
        if (file(context).exists()) { AgentControlFile.read(file(context)); return; }
        AgentControlFile.Value value = current(context);
        // If LinkService.parse throws on the stored code, the exception propagates and no file is
        // written.
        if (!value.code.isEmpty()) LinkService.parse(value.code);
        AgentControlFile.write(file(context), value.enabled, value.code);
    }

    static void save(Context context, boolean enabled, String code) throws Exception {
        // A disabled state skips the code check, so an empty or malformed code can still be saved
        // to turn the agent off.
        if (enabled) LinkService.parse(code);
        AgentControlFile.write(file(context), enabled, code);
        context.getSharedPreferences("link", Context.MODE_PRIVATE).edit()
                .putString("code", code).putBoolean("enabled", enabled).commit();
    }
}
