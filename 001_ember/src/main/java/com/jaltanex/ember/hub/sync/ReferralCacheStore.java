/*
 * Keeps the latest referral code, its referrals and the sync time as one JSON file, which load()
 * reads back and save() overwrites whole. Both methods lock on the instance, so a load and a save
 * on the same store never interleave across threads. Unknown JSON fields are ignored on read.
 */
package com.jaltanex.ember.hub.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * File-backed cache of the referrals snapshot, stored as one JSON document.
 * An unreadable file is treated as an empty cache.
 */
public final class ReferralCacheStore {

  /** A cached referral: just the fields the local admin view displays. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record Item(String restaurantName, String createdAt, String status) {}

  /**
   * syncedAt holds the text that save() writes from Instant.toString().
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record Cached(String code, List<Item> referrals, String syncedAt) {}

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Path file;

  public ReferralCacheStore(Path file) {
    this.file = file;
  }

  public synchronized Optional<Cached> load() {
    if (!Files.exists(file)) {
      return Optional.empty();
    }
    try {
      Cached cached = MAPPER.readValue(file.toFile(), Cached.class);
      // A file whose JSON omits referrals or sets them to null is normalized to an empty list, so
      // callers never get a null list. A JSON null document gives an empty Optional.
      if (cached != null && cached.referrals() == null) {
        cached = new Cached(cached.code(), List.of(), cached.syncedAt());
      }
      return Optional.ofNullable(cached);
    } catch (IOException e) {
      return Optional.empty();
    }
  }

  public synchronized void save(String code, List<Item> referrals, Instant syncedAt) {
    try {
      // toAbsolutePath gives even a bare file name a parent directory to create.
      Path parent = file.toAbsolutePath().getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }
      // A null referrals list is written as [], which matches what load() returns.
      MAPPER.writeValue(
          file.toFile(),
          new Cached(code, referrals == null ? List.of() : referrals, syncedAt.toString()));
    } catch (IOException e) {
      throw new UncheckedIOException("No se pudo escribir " + file, e);
    }
  }
}
