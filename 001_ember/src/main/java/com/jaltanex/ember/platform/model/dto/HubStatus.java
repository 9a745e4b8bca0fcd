package com.jaltanex.ember.platform.model.dto;

import java.time.Duration;
import java.time.Instant;

/**
 * Liveness of a restaurant's Hub, judged by the age of its last heartbeat.
 */
public enum HubStatus {
    NEVER_SEEN,
    ONLINE,
    OFFLINE;

    /** A Hub whose last heartbeat is older than this counts as offline. */
    static final Duration ONLINE_WINDOW = Duration.ofMinutes(15);

    public static HubStatus from(Instant lastHeartbeatAt, Instant now) {
        if (lastHeartbeatAt == null) {
            return NEVER_SEEN;
        }
        // A heartbeat exactly 15 minutes old still counts as ONLINE. A heartbeat dated after now
        // gives a negative age and also counts as ONLINE.
        return Duration.between(lastHeartbeatAt, now).compareTo(ONLINE_WINDOW) <= 0 ? ONLINE : OFFLINE;
    }
}
