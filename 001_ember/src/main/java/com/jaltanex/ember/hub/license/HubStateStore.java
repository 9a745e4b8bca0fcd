package com.jaltanex.ember.hub.license;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * File-backed state of the local Hub, one JSON document. A missing or unreadable file, or one
 * without a restaurant, means the Hub is not activated.
 */
public final class HubStateStore {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path file;

    public HubStateStore(Path file) {
        this.file = file;
    }

    /**
     * Every read or parse failure yields empty rather than an error. So does a file holding only
     * JSON null.
     */
    public synchronized Optional<HubState> load() {
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try {
            // Unknown JSON fields are ignored, so a file written with extra fields still loads.
            return Optional.ofNullable(MAPPER.readValue(file.toFile(), HubState.class))
                    .filter(state -> state.restaurantId() != null);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
