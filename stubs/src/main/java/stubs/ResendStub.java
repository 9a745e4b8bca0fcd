/*
 * Unlike Resend, whose POST /emails also accepts fields such as cc, bcc, reply_to and attachments,
 * this stub reads only from, to, subject, html and text and ignores the rest.
 */
package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Resend e-mail API (only {@code POST /emails}), for runs and tests on this machine.
 * It checks the bearer key, keeps and prints each accepted mail, and answers its new id. Nothing is
 * delivered anywhere.
 *
 * <p>Start: {@code java -cp 001_ember/target/ember-1.0.0-SNAPSHOT.jar -Dloader.main=stubs.ResendStub
 * org.springframework.boot.loader.launch.PropertiesLauncher <port> <api-key>} (see README).
 */
public final class ResendStub {

    /** One accepted mail as the API received it. */
    public record Mail(String id, String from, List<String> to, String subject, String html, String text) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final String apiKey;
    private final List<Mail> received = Collections.synchronizedList(new ArrayList<>());

    private ResendStub(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/emails", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1:{@code port}; only requests bearing {@code apiKey} are accepted. */
    public static ResendStub start(int port, String apiKey) throws IOException {
        ResendStub stub = new ResendStub(port, apiKey);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ResendStub <port> <api-key>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Resend stand-in on http://localhost:" + args[0] + "/emails");
    }

    public List<Mail> received() {
        return List.copyOf(received);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !"/emails".equals(exchange.getRequestURI().getPath())) {
                // Any other path under /emails, such as GET /emails/{id}, gets 405 here, whereas
                // Resend answers that request with the stored email.
                answer(exchange, 405, error("method_not_allowed", "Only POST /emails is served"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                answer(exchange, 401, error("missing_api_key", "Missing API key in the authorization header"));
                return;
            }
            if (!auth.substring("Bearer ".length()).equals(apiKey)) {
                answer(exchange, 403, error("invalid_api_key", "API key is invalid"));
                return;
            }
            Object parsed;
            try {
                parsed = JSON.readValue(exchange.getRequestBody(), Object.class);
            } catch (JsonProcessingException e) {
                answer(exchange, 400, error("invalid_body", e.getOriginalMessage()));
                return;
            }
            // The from address is not checked against a verified sending domain, which Resend
            // requires.
            if (!(parsed instanceof Map<?, ?> body) || !(body.get("from") instanceof String from)
                    || !(body.get("subject") instanceof String subject) || toList(body.get("to")).isEmpty()
                    || !(body.get("html") instanceof String || body.get("text") instanceof String)) {
                answer(exchange, 422, error("validation_error", "from, to, subject and html or text are required"));
                return;
            }
            Mail mail = new Mail(UUID.randomUUID().toString(), from, toList(body.get("to")), subject,
                    (String) body.get("html"), (String) body.get("text"));
            received.add(mail);
            System.out.println("resend stand-in: mail " + mail.id() + " from " + from + " to " + mail.to()
                    + "\n  subject: " + subject + "\n" + (mail.text() != null ? mail.text() : mail.html()));
            answer(exchange, 200, "{\"id\":\"" + mail.id() + "\"}");
        }
    }

    /** Resend takes one address or a list of them. */
    private static List<String> toList(Object to) {
        List<String> out = new ArrayList<>();
        if (to instanceof String s) {
            out.add(s);
        } else if (to instanceof List<?> list) {
            list.forEach(o -> {
                if (o instanceof String s && !s.isBlank()) {
                    out.add(s);
                }
            });
        }
        return out;
    }

    private static String error(String name, String message) {
        return "{\"name\":\"" + name + "\",\"message\":\"" + message.replace("\"", "'") + "\"}";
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
