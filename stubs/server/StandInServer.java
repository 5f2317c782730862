// Stand-in for the app's server (the real one can't be had here): a small HTTP server on a free
// loopback port, its state in memory, seeded from stubs/seed.json. It serves only the endpoints
// the app calls and does their work: tokens expire and refresh, what is sent is kept.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {
    /** An access token lives this long. */
    public static final long TOKEN_TTL_MILLIS = 60 * 60 * 1000L;
    /** User types, as the app numbers them (AppConstants.UserType2). */
    public static final int STUDENT = 1, PARENT = 2, TUTOR = 3;

    public final JsonObject state;
    public final List<JsonObject> received = new ArrayList<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    /** When each user last signed in: tokens issued before it belong to a session on another device. */
    private final Map<Integer, Long> latestSessions = new HashMap<>();
    private HttpServer http;
    /** The chat socket, which also serves the stand-in's port (see ChatSocket). */
    public ChatSocket socket;

    /** A request: method, path, query, body, and the signed-in user where the token is valid. */
    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new HashMap<>();
        public JsonElement body;
        public JsonObject user;
        /** The body's bytes as sent (a file PUT to a signed url). */
        public byte[] raw;
    }

    /** An answer: HTTP code and JSON body, or a file's bytes of a content type. */
    public static class Reply {
        public final int code;
        public final JsonElement body;

        public Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }

        /** A file's bytes, sent as they are with their content type. */
        public byte[] raw;
        public String contentType;

        public static Reply file(byte[] raw, String contentType) {
            Reply reply = new Reply(200, null);
            reply.raw = raw;
            reply.contentType = contentType;
            return reply;
        }
    }

    public interface Handler {
        Reply handle(Request request);
    }

    public StandInServer() throws IOException {
        File seed = new File(System.getProperty("valmera.seed", "stubs/seed.json"));
        state = JsonParser.parseString(Files.readString(seed.toPath())).getAsJsonObject();
        Routes.register(this);
    }

    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.http.createContext("/", server::serve);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();
        server.socket = new ChatSocket(server, server.http.getAddress().getPort());
        RoutesChat.socket(server);
        return server;
    }

    public void stop() {
        if (socket != null) socket.stop();
        if (http != null) http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + socket.port() + "/";
    }

    /** Routes are "METHOD path"; a path part "{}" matches any one segment. */
    public void route(String key, Handler handler) {
        routes.put(key, handler);
    }

    // ---- sessions ----
    /** Signs a user in: a fresh access token and refresh token, as a verified login gives. */
    public synchronized JsonObject session(int userId) {
        String refresh = "refresh-" + userId + "-" + System.nanoTime();
        refreshTokens.put(refresh, userId);
        long now = System.currentTimeMillis();
        latestSessions.put(userId, now);
        JsonObject tokens = new JsonObject();
        tokens.addProperty("token", token(userId, now));
        tokens.addProperty("refreshToken", refresh);
        tokens.addProperty("tokenExpiryTime", System.currentTimeMillis() + TOKEN_TTL_MILLIS);
        return tokens;
    }

    /** An access token names its user and the time it was issued. */
    public static String token(int userId, long issuedAt) {
        return "tok-" + userId + "-" + issuedAt;
    }

    public synchronized Integer refreshUser(String refreshToken) {
        return refreshTokens.get(refreshToken);
    }

    public JsonObject user(int id) {
        for (JsonElement u : state.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("id").getAsInt() == id) return u.getAsJsonObject();
        }
        return null;
    }

    // ---- HTTP ----
    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                request.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        request.raw = exchange.getRequestBody().readAllBytes();
        String text = new String(request.raw, StandardCharsets.UTF_8);
        request.body = text.isEmpty() ? null : parse(text);
        Reply reply;
        synchronized (this) {
            JsonObject log = new JsonObject();
            log.addProperty("method", request.method);
            log.addProperty("path", request.path);
            if (request.body != null) log.add("body", request.body);
            received.add(log);
            reply = dispatch(request, exchange.getRequestHeaders().getFirst("Authorization"));
        }
        byte[] out = reply.raw != null ? reply.raw : new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.raw != null ? reply.contentType : "application/json");
        exchange.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (Exception e) {
            return new com.google.gson.JsonPrimitive(text);
        }
    }

    private Reply dispatch(Request request, String token) {
        Handler handler = null;
        boolean open = false;
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            String[] key = route.getKey().split(" ", 2);
            String pattern = key[1].startsWith("!") ? key[1].substring(1) : key[1];
            if (key[0].equals(request.method) && matches(pattern, request.path)) {
                handler = route.getValue();
                open = key[1].startsWith("!");
                break;
            }
        }
        if (handler == null) return error(404, "Not found: " + request.method + " " + request.path);
        if (!open) {
            Reply denied = authenticate(request, token);
            if (denied != null) return denied;
        }
        try {
            return handler.handle(request);
        } catch (RuntimeException e) {
            return error(400, "Bad request: " + e.getMessage());
        }
    }

    private static boolean matches(String pattern, String path) {
        String[] p = pattern.split("/"), s = path.split("/");
        if (p.length != s.length) return false;
        for (int i = 0; i < p.length; i++) if (!p[i].equals("{}") && !p[i].equals(s[i])) return false;
        return true;
    }

    /** Null when the token signs a user in, else the error answer. */
    public synchronized Reply authenticated(String token) {
        return authenticate(new Request(), token);
    }

    private Reply authenticate(Request request, String token) {
        if (token == null || !token.matches("tok-\\d+-\\d+")) return error(401, "Please sign in");
        String[] parts = token.split("-");
        JsonObject user = user(Integer.parseInt(parts[1]));
        if (user == null) return error(401, "Please sign in");
        if (System.currentTimeMillis() - Long.parseLong(parts[2]) > TOKEN_TTL_MILLIS) {
            Reply expired = error(401, "Token expired");
            expired.body.getAsJsonObject().addProperty("tokenExpired", true);
            return expired;
        }
        Long latest = latestSessions.get(user.get("id").getAsInt());
        if (latest != null && Long.parseLong(parts[2]) < latest) return error(409, "You signed in on another device");
        request.user = user;
        return null;
    }

    public static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    public static Reply error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return new Reply(code, body);
    }

    /** The id after the highest one in a list of records (1 for an empty list). */
    public static int nextId(JsonArray items) {
        int id = 0;
        for (JsonElement e : items) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
        return id + 1;
    }

    public static JsonObject data(JsonElement data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    public JsonArray array(String name) {
        if (!state.has(name)) state.add(name, new JsonArray());
        return state.getAsJsonArray(name);
    }
}
