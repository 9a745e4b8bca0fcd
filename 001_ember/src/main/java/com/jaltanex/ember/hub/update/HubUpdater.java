package com.jaltanex.ember.hub.update;

/**
 * In-app update engine for the Hub: downloads the signed installer on offer and
 * verifies its SHA-256.
 *
 * <p>Download state is kept in memory.
 */
public interface HubUpdater {

  /**
   * Starts the download of the version currently on offer.
   *
   * <p>Idempotent: when a download for that version is already running or its
   * installer is already on disk, returns the current status instead of a new
   * download.
   *
   * @throws IllegalStateException when no verified version is on offer
   */
  UpdateStatus start();

  /** Current download state; reflects the latest offer when idle. */
  UpdateStatus status();

  /**
   * Lifecycle snapshot for the UI.
   *
   * <ul>
   *   <li>{@code IDLE}: nothing in flight ({@code version} reflects the current offer)
   *   <li>{@code DOWNLOADING}: {@code receivedBytes} / {@code totalBytes} progress
   *   <li>{@code READY}: {@code installerPath} is verified and on disk
   *   <li>{@code ERROR}: {@code error} explains what failed
   * </ul>
   *
   * @param totalBytes {@code -1} when the server did not report a length
   */
  record UpdateStatus(
      String phase,
      String version,
      boolean available,
      long receivedBytes,
      long totalBytes,
      String installerPath,
      String error) {}
}
