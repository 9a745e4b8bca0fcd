/*
 * Stored in the JSON activityLog list of a Session. The type is one of the three Type constants,
 * with a name, a free-text note and a timestamp.
 */
package com.jaltanex.ember.session.model;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One entry of the session's activity log. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SessionActivity {

    public enum Type {
        TABLE_TRANSFERRED,
        TABLE_LINKED,
        TABLE_UNLINKED
    }

    private Type type;
    private String participantName;
    private String note;
    private LocalDateTime timestamp;
}
