/*
 * Serves a fixed installer from a JDK HttpServer on a local port and builds HubUpdateService
 * around a HubState offering version 1.2.3 with a given SHA-256. The service's base URL points at
 * that server and its download folder is the per-test temp directory. finish starts the download
 * and polls until the phase leaves DOWNLOADING; the tests then expect READY with the bytes on
 * disk, or ERROR with the folder left empty.
 */
package com.jaltanex.ember.hub.update;

import com.jaltanex.ember.hub.license.HubState;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Downloads from a local HTTP server standing where the release server would be. */
class HubUpdateServiceTest {

    static final byte[] INSTALLER = "installer bytes".getBytes(StandardCharsets.UTF_8);
    static HttpServer server;

    @TempDir Path dir;

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the system pick a free port; service reads the real one back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This is the only path that answers, so the download for version 1.2.3 succeeds only if
        // the service requests this file name.
        server.createContext("/EmberHubSetup-1.2.3.exe", exchange -> {
            exchange.sendResponseHeaders(200, INSTALLER.length);
            exchange.getResponseBody().write(INSTALLER);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void downloadsTheReleaseWhoseSha256Matches() throws Exception {
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(INSTALLER));
        // An upper-case digest is still accepted, so the hex comparison ignores case.
        HubUpdater.UpdateStatus status = finish(service(sha.toUpperCase()));
        assertThat(status.phase()).isEqualTo("READY");
        assertThat(Files.readAllBytes(Path.of(status.installerPath()))).isEqualTo(INSTALLER);
    }

    @Test
    void refusesADownloadWithAnotherSha256() throws Exception {
        // Sixty-four zeros form a well-formed but wrong digest: the download ends in ERROR and
        // leaves no file behind.
        HubUpdater.UpdateStatus status = finish(service("0".repeat(64)));
        assertThat(status.phase()).isEqualTo("ERROR");
        try (var files = Files.list(dir)) {
            assertThat(files).isEmpty();
        }
    }

    @Test
    void withoutAVerifiedOfferNothingStarts() {
        // "not-a-sha" offers no update, so start throws instead of downloading.
        HubUpdateService service = service("not-a-sha");
        assertThat(service.status().available()).isFalse();
        assertThatThrownBy(service::start).isInstanceOf(IllegalStateException.class);
    }

    private HubUpdateService service(String sha256) {
        HubState state = new HubState(UUID.randomUUID(), "1.2.3", sha256);
        return new HubUpdateService(() -> Optional.of(state), HttpClient.newHttpClient(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/", dir);
    }

    private static HubUpdater.UpdateStatus finish(HubUpdateService service) throws InterruptedException {
        assertThat(service.start().phase()).isEqualTo("DOWNLOADING");
        // At most 100 waits of 50 ms, about five seconds. If the download is still running after
        // that, the returned status fails the phase assertions.
        for (int i = 0; i < 100 && "DOWNLOADING".equals(service.status().phase()); i++) {
            Thread.sleep(50);
        }
        return service.status();
    }
}
