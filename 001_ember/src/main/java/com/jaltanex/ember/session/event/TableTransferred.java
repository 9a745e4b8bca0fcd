package com.jaltanex.ember.session.event;

import java.util.UUID;

/** An open table session moved from one waiter to another. */
public record TableTransferred(UUID tenantId, String sessionId, UUID tableId,
                               String fromWaiter, String toWaiterEmail, String toWaiterName) {}
