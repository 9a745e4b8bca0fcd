/*
 * States a session can be in; seat and table changes require OPEN.
 */
package com.jaltanex.ember.session.model;

public enum SessionStatus {
    OPEN,
    BILLING,
    CLOSED
}
