// Stand-in for a Stalker (MAG) IPTV portal, a server that can't be had here: a small HTTP server
// on 127.0.0.1 that answers the two calls the recorder makes and serves the streams it links to.
//   load.php?type=stb&action=handshake            -> {"js":{"token":"<a new random token>"}}
//   load.php?type=itv&action=create_link&cmd=...  -> {"js":{"cmd":"<player> <link>"}}, only with
//       "Authorization: Bearer <a token it issued>"; the link keeps the channel cmd's player word
//       ("ffmpeg", "ffrt") and points at this server's /play/<channel>?play_token=...
//   /play/<channel>?play_token=...                 -> an endless MPEG-TS-like stream, one 188-byte
//       packet every 5 ms, until the client hangs up or the server stops.
package tv.stalker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PortalServer implements AutoCloseable {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> playTokens = Collections.synchronizedSet(new HashSet<>());
    /** How many handshakes and links were asked for. */
    public final AtomicInteger handshakes = new AtomicInteger(), links = new AtomicInteger();

    public PortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/stalker_portal/server/load.php", this::portal);
        server.createContext("/play/", this::play);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The portal address a resolver names. */
    public String portalUrl() { return base() + "/stalker_portal/server/load.php"; }

    /** A stream address that needs no portal, for plain http recordings. */
    public String streamUrl(String channel) { return base() + "/play/" + channel + "?play_token=" + issue(playTokens); }

    private String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private String issue(Set<String> into) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        into.add(hex.toString());
        return hex.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    private void portal(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String type = params.get("type"), action = params.get("action");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains("mac=")) { reply(exchange, 403, "{\"js\":null}"); return; }
        if ("stb".equals(type) && "handshake".equals(action)) {
            handshakes.incrementAndGet();
            reply(exchange, 200, "{\"js\":{\"token\":" + quote(issue(tokens)) + "}}");
        } else if ("itv".equals(type) && "create_link".equals(action)) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String cmd = params.getOrDefault("cmd", "").trim();
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                reply(exchange, 200, "{\"js\":null,\"text\":\"Authorization failed.\"}");
                return;
            }
            links.incrementAndGet();
            // The channel is the last path part of the cmd's address; the player word is kept.
            int space = cmd.indexOf(' ');
            String player = space < 0 ? "" : cmd.substring(0, space + 1);
            String channel = cmd.substring(cmd.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9_-]", "");
            reply(exchange, 200, "{\"js\":{\"cmd\":" + quote(player + streamUrl(channel)) + "}}");
        } else {
            reply(exchange, 404, "{\"js\":null}");
        }
    }

    private void play(HttpExchange exchange) throws IOException {
        String token = query(exchange).get("play_token");
        if (token == null || !playTokens.contains(token)) { reply(exchange, 403, "forbidden"); return; }
        exchange.sendResponseHeaders(200, 0);
        byte[] packet = new byte[188];
        packet[0] = 0x47;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int counter = 0; ; counter++) {
                packet[3] = (byte) (0x10 | (counter & 0x0f));
                out.write(packet);
                out.flush();
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException hungUp) {
            // The client stopped reading, or the server is stopping.
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    @Override public void close() { server.stop(0); }
}
