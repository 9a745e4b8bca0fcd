package com.jaltanex.ember.session.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A seat of the session; userId is null for a guest or a named seat. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Participant {
    /**
     * For a guest or a named seat, this name is the only identifier.
     */
    private String name;
    private String userId;
}
