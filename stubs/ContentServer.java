// Stand-in for the content management server that the player pairs with and plays from: a small
// in-memory replacement, not the real server. It follows the server contract in the README.
// Run alone: java stubs/ContentServer.java [port (8080)] [media-dir (media)] [code-lifetime-seconds (300)]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    /** A field of a flat JSON object; a string keeps its escapes, so it goes back out as it came in. */
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))");

    private final HttpServer server;
    private final Path media;
    private final int codeLifetime;
    private final SecureRandom random = new SecureRandom();
    /** Live codes: their expiry time and the screen paired with them, 0 while none is. */
    private final Map<String, long[]> codes = new HashMap<>();
    private final List<String> screenNames = new ArrayList<>();
    private final Map<Integer, List<Map<String, String>>> playlists = new HashMap<>();
    private int nextItemId = 1;

    public ContentServer(int port, Path media, int codeLifetimeSeconds) throws IOException {
        this.media = media;
        this.codeLifetime = codeLifetimeSeconds;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ContentServer s = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "media"), args.length > 2 ? Integer.parseInt(args[2]) : 300);
        System.out.println("Content server on port " + s.port() + ", media from " + s.media.toAbsolutePath());
    }

    private static Map<String, String> fields(String json) {
        Map<String, String> out = new HashMap<>();
        for (Matcher m = FIELD.matcher(json); m.find(); ) {
            out.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return out;
    }

    private String screen(int id) {
        return "{\"id\":" + id + ",\"name\":\"" + screenNames.get(id - 1) + "\"}";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        long now = System.currentTimeMillis();
        codes.values().removeIf(c -> c[0] <= now);
        Matcher m;
        if ((m = Pattern.compile("GET /media/([^/]+)").matcher(route)).matches()) {
            Path file = media.resolve(m.group(1));
            if (!Files.isRegularFile(file)) {
                send(ex, 404, "{}");
                return;
            }
            ex.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file, out);
            }
        } else if (route.equals("POST /api/pairing-codes")) {
            String code;
            do {
                code = String.format("%06d", random.nextInt(1_000_000));
            } while (codes.containsKey(code));
            codes.put(code, new long[] {now + codeLifetime * 1000L, 0});
            send(ex, 200, "{\"code\":\"" + code + "\",\"expiresIn\":" + codeLifetime + "}");
        } else if ((m = Pattern.compile("GET /api/pairing-codes/(\\d+)").matcher(route)).matches()) {
            long[] c = codes.get(m.group(1));
            send(ex, c == null ? 404 : 200, c == null ? "{}"
                    : c[1] == 0 ? "{\"paired\":false}" : "{\"paired\":true,\"screen\":" + screen((int) c[1]) + "}");
        } else if (route.equals("POST /api/screens")) {
            screenNames.add(fields(body).getOrDefault("name", ""));
            send(ex, 200, screen(screenNames.size()));
        } else if ((m = Pattern.compile("(\\w+) /api/screens/(\\d+)/(pair|playlist)").matcher(route)).matches()
                && Integer.parseInt(m.group(2)) <= screenNames.size()) {
            int id = Integer.parseInt(m.group(2));
            String call = m.group(1) + " " + m.group(3);
            if (call.equals("POST pair")) {
                long[] c = codes.get(fields(body).get("code"));
                if (c != null) {
                    c[1] = id;
                }
                send(ex, c == null ? 404 : 200, c == null ? "{}" : screen(id));
            } else if (call.equals("PUT playlist")) {
                List<Map<String, String>> items = new ArrayList<>();
                for (Matcher o = OBJECT.matcher(body); o.find(); ) {
                    Map<String, String> item = fields(o.group());
                    item.put("id", String.valueOf(nextItemId++));
                    items.add(item);
                }
                playlists.put(id, items);
                send(ex, 200, playlist(ex, id));
            } else if (call.equals("GET playlist")) {
                send(ex, 200, playlist(ex, id));
            } else {
                send(ex, 404, "{}");
            }
        } else {
            send(ex, 404, "{}");
        }
    }

    /** The screen's items, each with a URL under /media/ on the host that the caller reached. */
    private String playlist(HttpExchange ex, int id) {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/media/";
        List<String> out = new ArrayList<>();
        for (Map<String, String> i : playlists.getOrDefault(id, List.of())) {
            out.add("{\"id\":" + i.get("id") + ",\"name\":\"" + i.getOrDefault("name", "") + "\",\"type\":\""
                    + i.getOrDefault("type", "") + "\",\"url\":\"" + base + i.getOrDefault("file", "")
                    + "\",\"duration\":" + i.getOrDefault("duration", "0") + "}");
        }
        return "[" + String.join(",", out) + "]";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
