package com.jaltanex.ember.hub.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/** The local Hub's state: the restaurant it is activated for and the release on offer, if any. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record HubState(UUID restaurantId, String latestVersion, String latestSha256) {}
