// Stand-in for the app's servers, for local runs and tests: one small HTTP server on 127.0.0.1
// that keeps its data in memory and routes each request by its first path segment.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubServer {

    /** One server API, mounted under a path prefix. */
    public interface Api {
        /** Answers a request, or returns null when the path is not one of its own (404). */
        Reply handle(Request request);
    }

    /** A request as an Api sees it: path is the part after the prefix, e.g. "users/activate". */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        /** The parsed JSON body, or null when there is none (or it is not JSON, e.g. multipart). */
        public final Object body;
        /** The request headers, by lower-case name, and the body as it came. */
        public final Map<String, String> headers;
        public final byte[] raw;

        Request(String method, String path, Map<String, String> query, Object body,
                Map<String, String> headers, byte[] raw) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
            this.raw = raw;
        }

        /** A header's value (name in any case), or null. */
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public boolean is(String method, String path) {
            return this.method.equalsIgnoreCase(method) && this.path.equals(path);
        }

        /** A string field of the JSON object body, or null. */
        public String field(String key) {
            Object value = body instanceof Map ? ((Map<?, ?>) body).get(key) : null;
            return value == null ? null : value.toString();
        }

        public boolean has(String key) {
            return body instanceof Map && ((Map<?, ?>) body).containsKey(key);
        }
    }

    /** A status and a JSON body; a null body is sent as an empty one. */
    public static class Reply {
        public final int status;
        public final Object body;
        /** Set for a file answer: body is then a byte[] sent as it is. */
        public String contentType;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        /** A file's bytes with their content type. */
        public static Reply file(byte[] data, String contentType) {
            Reply reply = new Reply(200, data);
            reply.contentType = contentType;
            return reply;
        }

        public static Reply ok(Object body) {
            return new Reply(200, body);
        }

        public static Reply noContent() {
            return new Reply(204, null);
        }

        /** The error form the app reads: a JSON array of {field, cause}. */
        public static Reply error(int status, String field, String cause) {
            return new Reply(status, Collections.singletonList(Json.object("field", field, "cause", cause)));
        }
    }

    private final HttpServer server;
    /** The APIs by path prefix. */
    private final Map<String, Api> apis = new LinkedHashMap<>();
    private final MasApi mas = new MasApi();
    private final PeopleApi people = new PeopleApi(mas);

    private StubServer(HttpServer server) {
        this.server = server;
        apis.put("mas", new QuizApi(mas)); // the quiz API shares the accounts address: /mas/quiz/...
        apis.put("mas/services/profile", new ProfileApi(mas));
        apis.put("mas/services/people", people);
        ChatServer.get().setFollowerCount(people::followerCount);
        MediaApi media = new MediaApi(mas);
        apis.put("mas/services/media", media);
        apis.put("content", media.content());
        apis.put("mas/services/cls", new ClsApi(mas));
        apis.put("mas/services/channel", new ChannelApi());
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub = new StubServer(http);
        http.createContext("/", stub::serve);
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/PREFIX", e.g. url("mas") for the accounts server. */
    public String url(String prefix) {
        return "http://127.0.0.1:" + port() + "/" + prefix;
    }

    /** The accounts server's data, e.g. for a test to read an SMS code. */
    public MasApi mas() {
        return mas;
    }

    /** The services' people data, e.g. for a test to read a user's push token or set an operator's sponsor settings. */
    public PeopleApi people() {
        return people;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (IllegalArgumentException e) {
            reply = Reply.error(400, "body", "invalid");
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "server", String.valueOf(e));
        }
        if (reply == null) {
            reply = new Reply(404, Collections.emptyList());
        }
        send(exchange, reply);
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rest = path.startsWith("/") ? path.substring(1) : path;
        // The longest registered prefix that the path starts with (whole segments).
        String prefix = null;
        for (String candidate : apis.keySet()) {
            if ((rest.equals(candidate) || rest.startsWith(candidate + "/"))
                    && (prefix == null || candidate.length() > prefix.length())) {
                prefix = candidate;
            }
        }
        if (prefix == null) {
            return null;
        }
        Api api = apis.get(prefix);
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            if (!e.getValue().isEmpty()) {
                headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
            }
        }
        byte[] raw = readBytes(exchange.getRequestBody());
        String contentType = headers.getOrDefault("content-type", "");
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        Object body = text.isEmpty() || contentType.startsWith("multipart/") ? null : Json.parse(text);
        String subPath = rest.length() > prefix.length() ? rest.substring(prefix.length() + 1) : "";
        Request request = new Request(exchange.getRequestMethod(), subPath,
                parseQuery(exchange.getRequestURI().getRawQuery()), body, headers, raw);
        return api.handle(request);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] data = reply.body == null ? new byte[0] : reply.body instanceof byte[] ? (byte[]) reply.body
                : Json.write(reply.body).getBytes(StandardCharsets.UTF_8);
        if (data.length > 0) {
            exchange.getResponseHeaders().set("Content-Type",
                    reply.contentType != null ? reply.contentType : "application/json; charset=utf-8");
        }
        boolean empty = data.length == 0 || reply.status == 204;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : data.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(decode(key), decode(value));
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts the server on the port given (default 0: any free one) and prints its URL. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer stub = start(port);
        System.out.println("StubServer listening on " + stub.url(""));
        System.out.flush();
    }
}
