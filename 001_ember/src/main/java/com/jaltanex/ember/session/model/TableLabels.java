package com.jaltanex.ember.session.model;

import java.util.List;

/** Labels of a table session with linked tables. */
public final class TableLabels {

    private TableLabels() {
    }

    /** The main table then the linked ones, e.g. "M3+M5+M7". */
    public static String joined(Integer number, List<Integer> linked) {
        // linked must not be null. An empty list gives just "M3", and a null number gives "Mnull".
        StringBuilder label = new StringBuilder("M").append(number);
        linked.forEach(n -> label.append("+M").append(n));
        return label.toString();
    }
}
