/*
 * Pure timing checks for the agent loop: whether a timestamp lies within a window, whether a start
 * is due, and whether control work has stalled.
 */
package com.zenrotro.phonelink;

final class AgentLoopPolicy {
    static final long PC_LEASE_MS = 25_000L;
    static final long RECOVERY_MS = 45_000L;
    static final long CONTROL_STALL_MS = 45_000L;

    static boolean fresh(long now, long at, long windowMs) {
        // A zero timestamp means never, and a time ahead of now is not fresh. Example: with at =
        // 1,000 and a 30,000 ms window, now = 30,999 is fresh and now = 31,000 is not.
        return at > 0L && now >= at && now - at < windowMs;
    }

    static boolean restart(boolean wanted, boolean started, boolean closing) {
        return wanted && !started && !closing;
    }

    static boolean staleControl(long now, long startedAt) {
        // The comparison is strict, so exactly 45,000 ms after the start does not yet count as
        // stalled.
        return startedAt > 0L && now - startedAt > CONTROL_STALL_MS;
    }
}
