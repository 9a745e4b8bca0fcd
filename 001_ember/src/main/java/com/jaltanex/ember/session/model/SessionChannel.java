package com.jaltanex.ember.session.model;

/**
 * How a session is taken: at a dining table or at the counter.
 */
public enum SessionChannel {
    TABLE,
    COUNTER  // no physical table
}
