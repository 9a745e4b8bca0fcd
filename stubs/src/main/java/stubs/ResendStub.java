package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Resend e-mail API (only {@code POST /emails}), for runs and tests on this machine.
 * It checks the bearer key, keeps and prints each accepted mail, and answers its new id. Nothing is
 * delivered anywhere.
 *
 * <p>Start: {@code java -cp stubs/target/classes stubs.ResendStub <port> <api-key>}.
 */
public final class ResendStub {

    /** One accepted mail as the API received it. */
    public record Mail(String id, String from, List<String> to, String subject, String html, String text) {
    }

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
                parsed = new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).parse();
            } catch (IllegalArgumentException e) {
                answer(exchange, 400, error("invalid_body", e.getMessage()));
                return;
            }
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

    /** A small JSON reader (objects, arrays, strings, numbers, literals) for request bodies. */
    private static final class Json {

        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            space();
            if (i != s.length()) {
                throw new IllegalArgumentException("Trailing characters at " + i);
            }
            return value;
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw new IllegalArgumentException("Unexpected end of JSON");
            }
            char c = s.charAt(i);
            if (c == '{') {
                return object();
            }
            if (c == '[') {
                return array();
            }
            if (c == '"') {
                return string();
            }
            for (String literal : new String[] {"true", "false", "null"}) {
                if (s.startsWith(literal, i)) {
                    i += literal.length();
                    return literal.equals("null") ? null : Boolean.valueOf(literal);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            if (start == i) {
                throw new IllegalArgumentException("Unexpected '" + c + "' at " + i);
            }
            return Double.valueOf(s.substring(start, i));
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            space();
            if (peek('}')) {
                return map;
            }
            do {
                space();
                if (!peekNoMove('"')) {
                    throw new IllegalArgumentException("Expected a key at " + i);
                }
                String key = string();
                space();
                expect(':');
                map.put(key, value());
                space();
            } while (peek(','));
            expect('}');
            return map;
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            i++;
            space();
            if (peek(']')) {
                return list;
            }
            do {
                list.add(value());
                space();
            } while (peek(','));
            expect(']');
            return list;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (i >= s.length()) {
                    break;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length()) {
                            throw new IllegalArgumentException("Bad escape at " + i);
                        }
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> out.append(e);
                }
            }
            throw new IllegalArgumentException("Unterminated string");
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean peekNoMove(char c) {
            return i < s.length() && s.charAt(i) == c;
        }

        private boolean peek(char c) {
            if (peekNoMove(c)) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + i);
            }
        }
    }
}
