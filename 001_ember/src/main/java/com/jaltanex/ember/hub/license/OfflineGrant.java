package com.jaltanex.ember.hub.license;

/** What an offline licence grants: the business, its first admin and the machine it is bound to. */
public record OfflineGrant(String name, String slug, String adminName, String adminEmail, String equipmentCode) {}
