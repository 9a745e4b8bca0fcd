/*
 * Downloads the installer named by the Hub state's latest version and SHA-256 on a daemon worker
 * thread. The worker streams it into a .part file while hashing it, and moves it to its final name
 * only when the digest matches. start() checks the offer and skips a repeat when the same version
 * is downloading or its installer still exists. Otherwise it records the release in running and
 * launches download(). The worker reports through publish(), which changes the volatile current
 * status only while its release is still running. That way a superseded worker cannot overwrite a
 * newer one's status.
 */
package com.jaltanex.ember.hub.update;

import com.jaltanex.ember.hub.license.HubState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the signed installer offered by the Hub state into a local
 * directory, verifying its SHA-256 against the signed value before the file is
 * moved to its final name.
 *
 * <p>A failed checksum deletes the download and reports an error.
 */
public final class HubUpdateService implements HubUpdater {

  private static final Logger log = LoggerFactory.getLogger(HubUpdateService.class);

  /** The server that serves {@code EmberHubSetup-<version>.exe} artifacts. */
  public static final String DOWNLOADS_BASE_URL = "https://downloads.product-cdn.example/";

  private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+){1,3}");
  /**
   * Exactly 64 hex digits, the length of a hex-encoded 32-byte SHA-256 digest.
   */
  private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");

  /** The signed release currently on offer. */
  record Release(String version, String sha256) {}

  private final Supplier<Optional<HubState>> state;
  private final HttpClient http;
  private final String baseUrl;
  private final Path downloadDir;

  /**
   * Starts as IDLE. status() replaces IDLE with the live offer, and nothing sets IDLE again later.
   */
  private volatile UpdateStatus current =
      new UpdateStatus("IDLE", null, false, 0, 0, null, null);
  /** The release of the latest start(); an older worker publishes nothing and stops. */
  private volatile Release running;

  public HubUpdateService(
      Supplier<Optional<HubState>> state, HttpClient http, String baseUrl, Path downloadDir) {
    this.state = state;
    this.http = http;
    this.baseUrl = baseUrl;
    this.downloadDir = downloadDir;
  }

  /** {@code ember-hub-update} under the system temp directory. */
  public static Path defaultDownloadDir() {
    return Path.of(System.getProperty("java.io.tmpdir"), "ember-hub-update");
  }

  @Override
  public synchronized UpdateStatus start() {
    Release release =
        signedRelease()
            .orElseThrow(
                () -> new IllegalStateException("No hay una actualización verificada para instalar."));
    boolean sameVersion = release.version().equals(current.version());
    // A repeat call for the version already downloading returns its status instead of starting a
    // second worker.
    if (sameVersion && "DOWNLOADING".equals(current.phase())) {
      return current;
    }
    // READY counts only while the installer file still exists. If the file was deleted, the
    // download starts again.
    if (sameVersion
        && "READY".equals(current.phase())
        && Files.isRegularFile(Path.of(current.installerPath()))) {
      return current;
    }
    current = new UpdateStatus("DOWNLOADING", release.version(), true, 0, 0, null, null);
    // Once running is set here, an earlier worker's publish calls do nothing, and its loop stops
    // at its next chunk.
    running = release;
    Thread worker = new Thread(() -> download(release), "hub-update-download");
    // Daemon, so an unfinished download does not keep the JVM alive on shutdown.
    worker.setDaemon(true);
    worker.start();
    return current;
  }

  @Override
  public UpdateStatus status() {
    UpdateStatus status = current;
    // DOWNLOADING, READY and ERROR are returned as stored. ERROR stays until the next start().
    if (!"IDLE".equals(status.phase())) {
      return status;
    }
    // IDLE means "nothing in flight" — reflect the current offer.
    Optional<Release> release = signedRelease();
    return new UpdateStatus(
        "IDLE", release.map(Release::version).orElse(null), release.isPresent(), 0, 0, null, null);
  }

  /**
   * An offer counts only when both fields are present and well formed. Otherwise start() throws
   * and status() reports it as unavailable.
   */
  private Optional<Release> signedRelease() {
    return state
        .get()
        .filter(s -> s.latestVersion() != null && VERSION.matcher(s.latestVersion()).matches())
        .filter(s -> s.latestSha256() != null && SHA256.matcher(s.latestSha256()).matches())
        .map(s -> new Release(s.latestVersion(), s.latestSha256()));
  }

  /**
   * Runs on the worker thread and publishes progress only through the volatile current field, and
   * only while its release is the one running.
   */
  void download(Release release) {
    String fileName = "EmberHubSetup-" + release.version() + ".exe";
    Path target = downloadDir.resolve(fileName);
    // Bytes go to the .part file, so the final name appears only after the hash check and the
    // move.
    Path part = downloadDir.resolve(fileName + ".part");
    try {
      Files.createDirectories(downloadDir);
      HttpRequest request =
          HttpRequest.newBuilder(URI.create(baseUrl + fileName))
              .timeout(Duration.ofMinutes(10))
              .GET()
              .build();
      HttpResponse<InputStream> response =
          http.send(request, HttpResponse.BodyHandlers.ofInputStream());
      // Any status other than 200 closes the body to free the connection and ends as ERROR before
      // any part file is created.
      if (response.statusCode() != 200) {
        response.body().close();
        fail(release, "No se pudo descargar la actualización (HTTP " + response.statusCode() + ").");
        return;
      }
      // This is -1 when the server sends no Content-Length, and the UI receives it as totalBytes.
      long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long received = 0;
      try (InputStream in = response.body();
          OutputStream out = Files.newOutputStream(part)) {
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = in.read(buffer)) != -1; ) {
          if (running != release) {
            return; // a newer start() owns the status and may write the same part file
          }
          out.write(buffer, 0, read);
          // The digest covers exactly the bytes written, so it describes the file that is later
          // moved.
          digest.update(buffer, 0, read);
          received += read;
          // A status is published after every chunk of up to 64 KiB. A 10 MiB file gives at least
          // 160 updates.
          publish(release, new UpdateStatus("DOWNLOADING", release.version(), true, received, total, null, null));
        }
      }
      String actual = HexFormat.of().formatHex(digest.digest());
      // The comparison ignores case because HexFormat.of() emits lowercase while the offered hash
      // may be uppercase.
      if (!actual.equalsIgnoreCase(release.sha256())) {
        Files.deleteIfExists(part);
        log.warn(
            "Hub update {} rejected: SHA-256 {} does not match the signed {}",
            release.version(),
            actual,
            release.sha256());
        fail(
            release,
            "El instalador descargado no coincide con la versión firmada; no se instalará.");
        return;
      }
      // REPLACE_EXISTING lets a restarted download of the same version overwrite the installer
      // already there.
      Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
      publish(release,
          new UpdateStatus("READY", release.version(), true, received, total, target.toString(), null));
      log.info("Hub update {} downloaded and verified: {}", release.version(), target);
    } catch (IOException | NoSuchAlgorithmException e) {
      deleteQuietly(part);
      log.warn("Hub update {} download failed: {}", release.version(), e.getMessage());
      fail(release, "No se pudo descargar la actualización. Revisa la conexión a internet e inténtalo de nuevo.");
    } catch (InterruptedException e) {
      // Restores the interrupt flag, which was cleared when InterruptedException was thrown.
      Thread.currentThread().interrupt();
      deleteQuietly(part);
      fail(release, "La descarga se interrumpió.");
    }
  }

  /**
   * ERROR keeps the version but reports zero progress and no installer path.
   */
  private void fail(Release release, String message) {
    publish(release, new UpdateStatus("ERROR", release.version(), true, 0, 0, null, message));
  }

  /**
   * Locks on the same monitor as start(), so the running check and the write to current cannot
   * interleave with start() switching to a newer release.
   */
  private synchronized void publish(Release release, UpdateStatus status) {
    if (running == release) {
      current = status;
    }
  }

  private static void deleteQuietly(Path path) {
    try {
      Files.deleteIfExists(path);
    } catch (IOException ignored) {
      // best-effort cleanup of a partial download
    }
  }
}
