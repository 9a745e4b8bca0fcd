package com.jaltanex.ember.reservation.model;

/**
 * Why a held table was released.
 *
 * <p>ARRIVED exists so the reason records the truth; the status moves to
 * ARRIVED with it. OTHER always carries a note.
 */
public enum ReleaseReason {
    /** The party turned up. */
    ARRIVED,
    /**
     * Set by a manager release; the status moves to CANCELLED with it, as it does for OTHER.
     */
    CANCELLED,
    /** The party did not turn up — also stamped automatically past the hold window. */
    NO_SHOW,
    /** Anything else — the note is required. */
    OTHER
}
