package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Cloudflare Turnstile, for runs and tests on this machine. {@code POST /token} issues a
 * token (what the browser widget would get); {@code POST /turnstile/v0/siteverify} checks the form
 * fields {@code secret} and {@code response}: the secret must be the one this stand-in was started
 * with, and the token one it issued, unused and at most five minutes old.
 *
 * <p>Start: {@code java -cp 001_ember/target/ember-1.0.0-SNAPSHOT.jar -Dloader.main=stubs.TurnstileStub
 * org.springframework.boot.loader.launch.PropertiesLauncher <port> <secret>} (see README).
 */
public final class TurnstileStub {

    public static final String VERIFY_PATH = "/turnstile/v0/siteverify";

    private static final Duration TOKEN_LIFETIME = Duration.ofMinutes(5);

    private final HttpServer server;
    private final String secret;
    private final SecureRandom random = new SecureRandom();
    /** Issued tokens not yet redeemed, with their issue time. */
    private final Map<String, Instant> issued = new ConcurrentHashMap<>();

    private TurnstileStub(int port, String secret) throws IOException {
        this.secret = secret;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/token", this::token);
        server.createContext(VERIFY_PATH, this::verify);
    }

    /** Starts the stand-in on 127.0.0.1:{@code port}, accepting {@code secret} as the site secret. */
    public static TurnstileStub start(int port, String secret) throws IOException {
        TurnstileStub stub = new TurnstileStub(port, secret);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: TurnstileStub <port> <secret>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Turnstile stand-in: tokens from POST http://localhost:" + args[0]
                + "/token, siteverify at http://localhost:" + args[0] + VERIFY_PATH);
    }

    /** Issues a fresh single-use token, as a solved widget would. */
    public String issueToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        issued.put(token, Instant.now());
        return token;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            answer(exchange, 200, "{\"token\":\"" + issueToken() + "\"}");
        }
    }

    private void verify(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"success\":false,\"error-codes\":[\"bad-request\"]}");
                return;
            }
            // Only form-encoded bodies are read here; Turnstile's siteverify also takes JSON.
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String error = check(form.get("secret"), form.get("response"));
            // The hostname is always localhost here, where Turnstile reports the site the widget
            // was solved on.
            answer(exchange, 200, error == null
                    ? "{\"success\":true,\"error-codes\":[],\"challenge_ts\":\"" + Instant.now() + "\",\"hostname\":\"localhost\"}"
                    : "{\"success\":false,\"error-codes\":[\"" + error + "\"]}");
        }
    }

    /** The error code for this pair, or null when it verifies; a verified token is used up. */
    private String check(String givenSecret, String response) {
        if (givenSecret == null || givenSecret.isEmpty()) {
            return "missing-input-secret";
        }
        if (!givenSecret.equals(secret)) {
            return "invalid-input-secret";
        }
        if (response == null || response.isEmpty()) {
            return "missing-input-response";
        }
        // Removed on first check, expired or not, so a repeated token gets invalid-input-response
        // here, where Turnstile answers timeout-or-duplicate.
        Instant issuedAt = issued.remove(response);
        if (issuedAt == null) {
            return "invalid-input-response";
        }
        if (issuedAt.plus(TOKEN_LIFETIME).isBefore(Instant.now())) {
            return "timeout-or-duplicate";
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
