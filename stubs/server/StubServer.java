/*
 * Stand-in for the SDK's servers: the analytics server (https://api.analytics.example/: device
 * registration, the combined GET and PUT), the campaign service (https://api.campaign-service.example/:
 * campaign responses), the image host (https://api.example/) and the attribution endpoint
 * (https://api.attribution.example/). A small working replacement, JDK only:
 *
 *   java stubs/server/StubServer.java PORT DATAFILE
 *
 * It binds 127.0.0.1:PORT and answers from DATAFILE (campaigns, at-risk and funnel campaigns,
 * profiles, native module versions, attribution conversions; see the "_comment" of data.json) and
 * from what it is sent; images come from the "images" folder beside DATAFILE. The SDK reaches it
 * when the JVM property velverix.server is set to http://127.0.0.1:PORT. State is kept in memory.
 *
 *   POST i/V1/initialize               device_id -> {"result":"Success","user_id":...} (same id for a known device)
 *   POST i/V1/campaigns/bulkResponse   args=<JSON object> stored as a response of device_id
 *   GET  i/V1/sync                     campaigns with st > lastpulltime, atrisk, funnel, profiles, libs
 *   POST i/V1/put                      events (JSON array), token, metadata (JSON object) stored per device
 *   POST i/V1/attribution              dev_key, app_id, uid, af_timestamp, token -> conversion data
 *   GET  /_state?device_id=X           test hook: JSON of what was stored for that device
 *   GET  /<path>                       the file images/<path>, 404 when missing
 * Missing device_id (uid for attribution) or unparsable JSON gets 400 {"result":"Failure",...}.
 * Each request prints one line: method, path, device and what was stored or answered.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    static Map<String, Object> data;
    static Path images;
    /** device_id -> {device_id, user_id, events, token, metadata, responses} */
    static final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    static int nextUserId = 1;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java StubServer.java PORT DATAFILE");
            System.exit(2);
        }
        Path file = Paths.get(args[1]).toAbsolutePath().normalize();
        data = map(Json.parse(Files.readString(file)));
        images = file.getParent().resolve("images");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // Default executor: one thread handles the requests in turn, so the state needs no locks.
        server.createContext("/", StubServer::handle);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { server.stop(0); log("stopped"); }));
        log("listening on http://127.0.0.1:" + server.getAddress().getPort() + " data " + file);
    }

    static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        try {
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String did = p.get("device_id");
            if (path.endsWith("/i/V1/initialize")) initialize(ex, p, did);
            else if (path.endsWith("/i/V1/campaigns/bulkResponse")) bulkResponse(ex, p, did);
            else if (path.endsWith("/i/V1/sync")) sync(ex, p, did);
            else if (path.endsWith("/i/V1/put")) put(ex, p, did);
            else if (path.endsWith("/i/V1/attribution")) attribution(ex, p);
            else if (path.equals("/_state")) state(ex, p, did);
            else image(ex, path);
        } catch (Exception e) {
            try { reply(ex, p, 500, failure("server error: " + e), "error " + e); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    static void initialize(HttpExchange ex, Map<String, String> p, String did) throws IOException {
        if (empty(did)) { reply(ex, p, 400, failure("device_id missing"), "refused: device_id missing"); return; }
        Map<String, Object> d = devices.get(did);
        String note;
        if (d != null && d.get("user_id") != null) {
            note = "known device";
        } else {
            d = device(did);
            // A device that changed its id keeps the user of its old id.
            Map<String, Object> old = empty(p.get("old_device_id")) ? null : devices.get(p.get("old_device_id"));
            if (old != null && old.get("user_id") != null) {
                d.put("user_id", old.get("user_id"));
                note = "registered device (was " + p.get("old_device_id") + ")";
            } else {
                d.put("user_id", "user-" + (nextUserId++));
                note = "registered new device";
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", "Success");
        out.put("user_id", d.get("user_id"));
        reply(ex, p, 200, out, note + ", user_id=" + d.get("user_id"));
    }

    static void bulkResponse(HttpExchange ex, Map<String, String> p, String did) throws IOException {
        if (empty(did)) { reply(ex, p, 400, failure("device_id missing"), "refused: device_id missing"); return; }
        Object args;
        try {
            args = parse(p.get("args"), Map.class);
            if (args == null) throw new IllegalArgumentException("args missing");
        } catch (Exception e) {
            reply(ex, p, 400, failure("args unparsable"), "refused: args unparsable (" + e.getMessage() + ")");
            return;
        }
        list(device(did), "responses").add(args);
        Object items = map(args).get("data");
        reply(ex, p, 200, success(), "stored response, " + (items instanceof List ? ((List<?>) items).size() : 0)
                + " item(s): " + Json.write(items));
    }

    static void sync(HttpExchange ex, Map<String, String> p, String did) throws IOException {
        if (empty(did)) { reply(ex, p, 400, failure("device_id missing"), "refused: device_id missing"); return; }
        long pull = 0;
        try { pull = Long.parseLong(p.getOrDefault("lastpulltime", "0").trim()); } catch (Exception e) { }
        List<Object> campaigns = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Object o : list(data, "campaigns")) {
            Object st = map(o).get("st");
            if (st == null || (st instanceof Number ? ((Number) st).longValue() : Long.parseLong(String.valueOf(st))) > pull) {
                campaigns.add(o);
                ids.add(String.valueOf(map(o).get("_id")));
            }
        }
        List<Object> profiles = new ArrayList<>();
        for (Object o : list(data, "profiles")) {
            Map<String, Object> pr = map(o);
            Object pd = pr.get("did");
            if ("*".equals(pd)) {
                Map<String, Object> copy = new LinkedHashMap<>(pr);
                copy.put("did", did);
                profiles.add(copy);
            } else if (pd == null || did.equalsIgnoreCase(String.valueOf(pd))) {
                profiles.add(pr);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("campaigns", campaigns);
        out.put("atrisk", list(data, "atrisk"));
        out.put("funnel", list(data, "funnel"));
        out.put("profiles", profiles);
        out.put("libs", list(data, "libs"));
        reply(ex, p, 200, out, "answered " + campaigns.size() + " campaign(s) with st > " + pull + " " + ids + ", "
                + list(data, "atrisk").size() + " atrisk, " + list(data, "funnel").size() + " funnel, "
                + profiles.size() + " profile(s), " + list(data, "libs").size() + " lib(s)");
    }

    static void put(HttpExchange ex, Map<String, String> p, String did) throws IOException {
        if (empty(did)) { reply(ex, p, 400, failure("device_id missing"), "refused: device_id missing"); return; }
        Object events, metadata;
        try {
            events = parse(p.get("events"), List.class);
            metadata = parse(p.get("metadata"), Map.class);
        } catch (Exception e) {
            reply(ex, p, 400, failure("events or metadata unparsable"), "refused: " + e.getMessage());
            return;
        }
        Map<String, Object> d = device(did);
        List<String> stored = new ArrayList<>();
        if (events != null) {
            list(d, "events").addAll((List<?>) events);
            List<Object> keys = new ArrayList<>();
            for (Object e : (List<?>) events) keys.add(e instanceof Map ? map(e).get("key") : e);
            stored.add(((List<?>) events).size() + " event(s) " + keys);
        }
        if (!empty(p.get("token"))) { d.put("token", p.get("token")); stored.add("token " + p.get("token")); }
        if (metadata != null) { d.put("metadata", metadata); stored.add("metadata (" + map(metadata).size() + " keys)"); }
        reply(ex, p, 200, success(), stored.isEmpty() ? "nothing to store" : "stored " + String.join(", ", stored));
    }

    static void attribution(HttpExchange ex, Map<String, String> p) throws IOException {
        String uid = p.get("uid");
        if (empty(uid)) { reply(ex, p, 400, failure("uid missing"), "refused: uid missing"); return; }
        // The token is sha1(first 7 of dev_key + first 7 of uid + last 7 of af_timestamp), as the SDK builds it.
        String expected = null;
        try {
            String key = p.get("dev_key"), ts = p.get("af_timestamp");
            String composed = key.substring(0, 7) + uid.substring(0, 7) + ts.substring(ts.length() - 7);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(composed.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            expected = hex.toString();
        } catch (Exception e) { }
        if (expected == null || !expected.equals(p.get("token"))) {
            reply(ex, p, 403, failure("token mismatch"), "refused: token mismatch for uid " + uid);
            return;
        }
        Map<String, Object> table = map(data.getOrDefault("attribution", new LinkedHashMap<>()));
        Object conv = table.get(p.getOrDefault("app_id", ""));
        if (conv == null) conv = table.get("*");
        if (conv == null) { conv = new LinkedHashMap<>(Map.of("af_status", "Organic")); }
        reply(ex, p, 200, conv, "answered conversion for app " + p.get("app_id") + " uid " + uid + ": " + Json.write(conv));
    }

    static void state(HttpExchange ex, Map<String, String> p, String did) throws IOException {
        Map<String, Object> d = empty(did) ? null : devices.get(did);
        if (d == null) { reply(ex, p, 404, failure("unknown device"), "no state stored"); return; }
        reply(ex, p, 200, d, "answered stored state");
    }

    static void image(HttpExchange ex, String path) throws IOException {
        Path f = images.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!f.startsWith(images) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            log(ex.getRequestMethod() + " " + path + " -> 404 no such image");
            return;
        }
        byte[] bytes = Files.readAllBytes(f);
        String name = f.getFileName().toString().toLowerCase();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, bytes);
        log(ex.getRequestMethod() + " " + path + " -> 200 served " + f.getFileName() + " (" + bytes.length + " bytes)");
    }

    // ---- helpers ----

    static Map<String, Object> device(String did) {
        return devices.computeIfAbsent(did, k -> {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("device_id", k);
            d.put("user_id", null);
            d.put("events", new ArrayList<>());
            d.put("token", null);
            d.put("metadata", null);
            d.put("responses", new ArrayList<>());
            return d;
        });
    }

    /** Parses s as JSON of the given kind; null when s is absent or empty. */
    static Object parse(String s, Class<?> kind) {
        if (s == null || s.trim().isEmpty()) return null;
        Object v = Json.parse(s);
        if (!kind.isInstance(v)) throw new IllegalArgumentException("not a JSON " + (kind == Map.class ? "object" : "array"));
        return v;
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (Exception e) { return s; }
    }

    static void reply(HttpExchange ex, Map<String, String> p, int code, Object json, String note) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
        String who = p.containsKey("device_id") ? p.get("device_id") : p.containsKey("uid") ? "uid:" + p.get("uid") : "-";
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " device=" + who + " -> " + code + " " + note);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static Map<String, Object> success() { return new LinkedHashMap<>(Map.of("result", "Success")); }

    static Map<String, Object> failure(String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "Failure");
        m.put("error", error);
        return m;
    }

    static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof List) return (List<Object>) v;
        return new ArrayList<>();
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
        System.out.flush();
    }

    /** A compact JSON reader (objects to LinkedHashMap, arrays to ArrayList, integers to Long) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.error("trailing text");
            return v;
        }

        private IllegalArgumentException error(String m) { return new IllegalArgumentException("JSON: " + m + " at " + i); }

        private void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!eat(c)) throw error("expected '" + c + "'"); }

        private Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') throw error("expected a key");
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected '" + c + "'");
            try {
                if (n.matches("-?\\d+")) return Long.parseLong(n);
            } catch (NumberFormatException e) { }
            try { return Double.parseDouble(n); } catch (NumberFormatException e) { throw error("bad number " + n); }
        }

        private String string() {
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error("unterminated string");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("bad \\u escape");
                        try { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); } catch (NumberFormatException x) { throw error("bad \\u escape"); }
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) b.append(',');
                    write(((List<?>) v).get(k), b);
                }
                b.append(']');
            } else if (v instanceof String) {
                quote((String) v, b);
            } else if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) {
                b.append("null");
            } else {
                b.append(v); // Long, Double, Boolean or null
            }
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
