// Stand-in for Twitch: OAuth (id.twitch.tv), Helix (api.twitch.tv) and images (static-cdn.jtvnw.net) on
// 127.0.0.1:443, chat (IRC over a WebSocket, irc-ws.chat.twitch.tv) on 127.0.0.2:443, over TLS with the
// certificate of -Djavax.net.ssl.keyStore. Every answer is computed from the request; codes and tokens live in
// memory only. Arguments: the bot's client id and secret and the streamer's login. A console line
// "login[@badge/version,...] message" is sent to the joined chat clients as that viewer's message; "ping" sends a PING,
// and a client whose PONG does not give back the PING's text is disconnected, as Twitch drops an unanswered one.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchStandIn {
    private static final String PING_TEXT = ":tmi.twitch.tv";
    private static final Map<String, String> EMOTES = Map.of("Kappa", "25", ":)", "1", "<3", "9", "Kreygasm", "41", "LUL", "425618");
    private final String clientId;
    private final String clientSecret;
    private final String streamer;
    // code or token to the login it was issued for, "" for the bot's app token
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> channels = new ConcurrentHashMap<>();
    private final HttpsServer https;
    private final WebSocketServer chat;

    public TwitchStandIn(String clientId, String clientSecret, String streamer) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.streamer = streamer;
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", this::handle);
        https.start();
        CountDownLatch started = new CountDownLatch(1);
        chat = new WebSocketServer(new InetSocketAddress("127.0.0.2", 443)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                channels.remove(conn);
            }

            public void onMessage(WebSocket conn, String message) {
                for (String line : message.split("\r?\n")) {
                    command(conn, line);
                }
            }

            public void onError(WebSocket conn, Exception ex) {
                System.out.println("chat: " + ex);
            }

            public void onStart() {
                started.countDown();
            }
        };
        chat.setReuseAddr(true);
        chat.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(SSLContext.getDefault()));
        chat.start();
        started.await();
    }

    public void close() throws InterruptedException {
        https.stop(0);
        chat.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String owner = accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (path.equals("/oauth2/token")) {
            token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (path.equals("/oauth2/authorize")) {
            // This authorize path issues a code for the streamer at once. It shows no consent
            // page, checks neither client_id nor redirect_uri, and does not pass a state parameter
            // back, unlike Twitch, which returns any state it was given.
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, streamer);
            exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code
                    + "&scope=" + URLEncoder.encode(query.getOrDefault("scope", ""), StandardCharsets.UTF_8));
            send(exchange, 302, "text/plain", new byte[0]);
        } else if (path.startsWith("/helix/") && owner == null) {
            json(exchange, 401, new JSONObject().put("error", "Unauthorized").put("status", 401).put("message", "Invalid OAuth token"));
        } else if (path.equals("/helix/users")) {
            String login = query.getOrDefault("login", owner);
            json(exchange, 200, new JSONObject().put("data", login.isEmpty() ? new JSONArray() : new JSONArray().put(user(login))));
        } else if (path.equals("/helix/chat/badges/global")) {
            json(exchange, 200, new JSONObject().put("data", badges("global", "broadcaster:1", "moderator:1", "vip:1", "subscriber:0")));
        } else if (path.equals("/helix/chat/badges")) {
            json(exchange, 200, new JSONObject().put("data", badges(query.getOrDefault("broadcaster_id", ""), "subscriber:0,3", "bits:1,100")));
        } else if (path.equals("/helix/bits/cheermotes")) {
            JSONArray tiers = new JSONArray();
            for (int bits : new int[] {1, 100, 1000}) {
                tiers.put(new JSONObject().put("min_bits", bits).put("id", String.valueOf(bits)));
            }
            json(exchange, 200, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("prefix", "Cheer").put("tiers", tiers))));
        } else if (path.startsWith("/emoticons/v2/") && EMOTES.containsValue(parts[3])) {
            send(exchange, 200, "image/png", png(parts[3], 28));
        } else if (path.startsWith("/badges/v1/")) {
            send(exchange, 200, "image/png", png(parts[3], 18));
        } else {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            json(exchange, 403, new JSONObject().put("status", 403).put("message", "invalid client secret"));
            return;
        }
        String owner = switch (form.getOrDefault("grant_type", "")) {
            case "client_credentials" -> "";
            case "authorization_code" -> codes.remove(form.getOrDefault("code", ""));
            case "refresh_token" -> refreshTokens.get(form.getOrDefault("refresh_token", ""));
            default -> null;
        };
        if (owner == null) {
            json(exchange, 400, new JSONObject().put("status", 400).put("message", "Invalid " + form.get("grant_type")));
            return;
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        // Access tokens are never removed from this map, so they stay valid for the whole run
        // whatever expires_in says, unlike Twitch tokens, which expire.
        accessTokens.put(accessToken, owner);
        JSONObject answer = new JSONObject().put("access_token", accessToken).put("expires_in", 14400).put("token_type", "bearer");
        if (!owner.isEmpty()) {
            String refreshToken = UUID.randomUUID().toString().replace("-", "");
            refreshTokens.put(refreshToken, owner);
            answer.put("refresh_token", refreshToken);
        }
        json(exchange, 200, answer);
    }

    private static JSONObject user(String login) {
        return new JSONObject().put("id", userId(login)).put("login", login.toLowerCase()).put("display_name", displayName(login));
    }

    private static String userId(String login) {
        return String.valueOf(login.toLowerCase().hashCode() & 0x7fffffff);
    }

    private static String displayName(String login) {
        return login.substring(0, 1).toUpperCase() + login.substring(1);
    }

    // Badge sets written "set:version,version", each version's image named after the owner, set and version
    private static JSONArray badges(String owner, String... sets) {
        JSONArray data = new JSONArray();
        for (String set : sets) {
            String[] parts = set.split(":");
            JSONArray versions = new JSONArray();
            for (String version : parts[1].split(",")) {
                String imageId = UUID.nameUUIDFromBytes((owner + "/" + parts[0] + "/" + version).getBytes(StandardCharsets.UTF_8)).toString();
                versions.put(new JSONObject().put("id", version).put("image_url_1x", "https://static-cdn.jtvnw.net/badges/v1/" + imageId + "/1"));
            }
            data.put(new JSONObject().put("set_id", parts[0]).put("versions", versions));
        }
        return data;
    }

    // A square in a colour drawn from the image's id
    private static byte[] png(String id, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, id.hashCode() | 0xff000000);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void command(WebSocket conn, String line) {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String owner = accessTokens.get(String.valueOf(conn.<String>getAttachment()));
        boolean user = owner != null && !owner.isEmpty();
        switch (words[0]) {
            // Every requested capability is acknowledged, unlike Twitch, which answers NAK to a
            // capability it does not know.
            case "CAP" -> conn.send(":tmi.twitch.tv CAP * ACK " + rest.substring(rest.indexOf(':')));
            case "PASS" -> conn.setAttachment(rest.replaceFirst("^oauth:", ""));
            case "NICK" -> {
                // NICK succeeds only after a PASS holding a user token. Anonymous justinfan
                // logins, which Twitch accepts without a password, are refused here.
                if (user) {
                    conn.send(":tmi.twitch.tv 001 " + rest + " :Welcome, GLHF!");
                } else {
                    conn.send(":tmi.twitch.tv NOTICE * :Login authentication failed");
                    conn.close();
                }
            }
            case "JOIN" -> {
                if (user) {
                    channels.put(conn, rest.substring(1).toLowerCase());
                    conn.send(":" + owner + "!" + owner + "@" + owner + ".tmi.twitch.tv JOIN " + rest);
                }
            }
            case "PONG" -> {
                System.out.println("chat reply: " + line);
                if (!rest.equals(PING_TEXT)) {
                    conn.close();
                }
            }
            // PRIVMSG and PING lines from a client are only printed. Messages are not passed to
            // other joined clients and no PONG is sent back, unlike Twitch.
            default -> System.out.println("chat: " + line);
        }
    }

    // A console line: "ping", or "login[@badges] message" sent as that viewer's chat message; gives how many clients got it
    public int say(String line) {
        String[] parts = line.split(" ", 2);
        String[] sender = parts[0].split("@", 2);
        String login = sender[0].toLowerCase();
        String badges = sender.length > 1 ? sender[1] : "";
        String text = parts.length > 1 ? parts[1] : "";
        int sent = 0;
        for (Map.Entry<WebSocket, String> client : channels.entrySet()) {
            String channel = client.getValue();
            if (client.getKey().isOpen()) {
                client.getKey().send(line.equals("ping") ? "PING " + PING_TEXT : String.format(
                        "@badge-info=;badges=%s;color=#%06X;display-name=%s;emotes=%s;id=%s;mod=%d;room-id=%s;tmi-sent-ts=%d;user-id=%s;user-type= "
                        + ":%s!%s@%s.tmi.twitch.tv PRIVMSG #%s :%s",
                        badges, login.hashCode() & 0xffffff, displayName(login), emotes(text), UUID.randomUUID(), badges.contains("moderator/") ? 1 : 0,
                        userId(channel), System.currentTimeMillis(), userId(login), login, login, login, channel, text));
                sent++;
            }
        }
        return sent;
    }

    // The emotes tag: each emote's id and the code point positions of its words, "id:start-end,start-end/id:start-end"
    private static String emotes(String text) {
        Map<String, List<String>> positions = new LinkedHashMap<>();
        int start = 0;
        for (String word : text.split(" ", -1)) {
            int length = word.codePointCount(0, word.length());
            if (EMOTES.containsKey(word)) {
                positions.computeIfAbsent(EMOTES.get(word), id -> new ArrayList<>()).add(start + "-" + (start + length - 1));
            }
            start += length + 1;
        }
        return positions.entrySet().stream().map(e -> e.getKey() + ":" + String.join(",", e.getValue())).collect(Collectors.joining("/"));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        TwitchStandIn twitch = new TwitchStandIn(args[0], args[1], args[2]);
        System.out.println("Twitch stand-in for client " + args[0] + " and streamer " + args[2] + " is listening");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            if (!line.isBlank()) {
                System.out.println("sent to " + twitch.say(line.trim()) + " chat client(s)");
            }
        }
        twitch.close();
    }
}
