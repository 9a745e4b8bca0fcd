package com.jaltanex.ember.session.model;

/** Labels of counter sessions, which have a turn instead of a table. */
public final class CounterLabels {

    private CounterLabels() {
    }

    /** "Para llevar #12" or "Mostrador #12". */
    public static String adminLabel(ServiceType serviceType, Integer turn) {
        // Anything but TAKEAWAY, null included, reads as counter; a null turn prints as "null".
        return (serviceType == ServiceType.TAKEAWAY ? "Para llevar #" : "Mostrador #") + turn;
    }
}
