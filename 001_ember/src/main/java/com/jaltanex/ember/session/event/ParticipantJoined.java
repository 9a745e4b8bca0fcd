package com.jaltanex.ember.session.event;

import java.util.UUID;

/** A participant joined a session; userId is null and guest true for an anonymous guest. */
public record ParticipantJoined(UUID tenantId, String sessionId, String userId, boolean guest) {}
