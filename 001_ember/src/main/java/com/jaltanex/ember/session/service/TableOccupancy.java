package com.jaltanex.ember.session.service;

import com.jaltanex.ember.session.model.LinkedTable;
import com.jaltanex.ember.session.model.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Which session occupies which table: its main table and every linked one. */
final class TableOccupancy {

    private TableOccupancy() {
    }

    static Map<UUID, Session> byTable(List<Session> sessions) {
        Map<UUID, Session> byTable = new HashMap<>();
        for (Session session : sessions) {
            // Counter sessions have no table.
            if (session.getTableId() != null) {
                // putIfAbsent: when two sessions claim one table, the earlier session in the list
                // keeps it.
                byTable.putIfAbsent(session.getTableId(), session);
            }
            // Linked tables point at the same session as its main table.
            for (LinkedTable linked : session.getLinkedTables()) {
                byTable.putIfAbsent(linked.getTableId(), session);
            }
        }
        return byTable;
    }
}
