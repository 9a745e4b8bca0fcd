package com.jaltanex.ember.hub.license;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.UUID;

/** The signed licence document; {@code grant} is present only on an offline licence. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record LicenseKey(UUID restaurantId, Instant issuedAt, OfflineGrant grant) {

    /**
     * This is an online licence: no grant. NON_NULL then leaves grant out of the signed JSON
     * altogether.
     */
    public LicenseKey(UUID restaurantId, Instant issuedAt) {
        this(restaurantId, issuedAt, null);
    }
}
