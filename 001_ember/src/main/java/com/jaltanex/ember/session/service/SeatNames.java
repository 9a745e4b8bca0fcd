package com.jaltanex.ember.session.service;

import com.jaltanex.ember.session.model.Participant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Names for the table's seat slots. */
final class SeatNames {

    private SeatNames() {
    }

    /**
     * Default seat name {@code "Asiento N"}, where {@code N} is the smallest integer not below
     * {@code start} (and at least 1) whose name is not already in {@code taken}.
     */
    static String nextAutoSeatName(Set<String> taken, int start) {
        // Numbering never starts below 1, so a start of 0 or less still gives "Asiento 1".
        int n = Math.max(start, 1);
        while (taken.contains("Asiento " + n)) {
            n++;
        }
        return "Asiento " + n;
    }

    static String nextAutoSeatName(Set<String> taken) {
        return nextAutoSeatName(taken, 1);
    }

    /**
     * Builds the seats for a partially-named party: index {@code i} keeps its non-blank provided
     * name, or gets a free auto {@code "Asiento N"} name. Returns no seats when no names are given.
     */
    static List<Participant> buildSeats(int capacity, List<String> seatNames) {
        // A null or empty list means no named party, so no seats are built even if capacity is
        // positive.
        if (seatNames == null || seatNames.isEmpty()) {
            return List.of();
        }
        if (seatNames.size() > capacity) {
            throw new IllegalArgumentException(
                    "More seat names (" + seatNames.size() + ") than seats (" + capacity + ")");
        }
        // Null names count as blank; names are trimmed before the duplicate check, so "Ana" and
        // " Ana" clash.
        List<String> provided = seatNames.stream().map(n -> n == null ? "" : n.trim()).toList();
        List<String> nonBlank = provided.stream().filter(n -> !n.isBlank()).toList();
        if (nonBlank.size() != nonBlank.stream().distinct().count()) {
            throw new IllegalArgumentException("Duplicate seat names");
        }
        // Provided names are reserved up front so an auto name for an earlier slot never takes one
        // given for a later slot.
        Set<String> taken = new HashSet<>(nonBlank);
        List<Participant> seats = new ArrayList<>(capacity);
        for (int i = 0; i < capacity; i++) {
            String name = i < provided.size() && !provided.get(i).isBlank()
                    ? provided.get(i)
                    : nextAutoSeatName(taken, i + 1);
            // Recording each chosen name keeps later auto names unique.
            taken.add(name);
            seats.add(Participant.builder().userId(null).name(name).build());
        }
        return seats;
    }
}
