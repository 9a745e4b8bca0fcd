package com.jaltanex.ember.session.model;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An extra table joined to the session's main table. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LinkedTable {
    private UUID tableId;
    /**
     * Kept with the id in the session JSON, so labels are built without loading the table.
     */
    private Integer tableNumber;
    private LocalDateTime linkedAt;
}
