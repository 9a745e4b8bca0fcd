package com.jaltanex.ember.reservation.model;

/** The life of a reservation. Release records `status` by reason. */
public enum ReservationStatus {
    /** Held against the table — the hold is live while `now` is inside the window. */
    BOOKED,
    /** The party arrived — released by the manager. */
    ARRIVED,
    /** The party cancelled — manager-released. */
    CANCELLED,
    /** Stamped automatically once past the hold window (a manager read sweeps it). */
    NO_SHOW
}
