package ca.valnotia.twitchintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.valnotia.twitchintegration.chat.EmoteManager;
import ca.valnotia.twitchintegration.chat.ImageTextComponent;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.server.TokenManager;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ExampleGame;
import stubs.TwitchStandIn;

// The mod started once in target/game by the example game, as the host does, with the Twitch stand-in in this JVM
class TwitchIntegrationTest {
    static final String FONT = "resourcepacks/emotePack1.20/assets/twitchintegration/";
    static final BlockingQueue<String> chat = new LinkedBlockingQueue<>();
    static TwitchStandIn twitch;

    @BeforeAll
    static void start() throws Exception {
        for (String path : new String[] {"config", "resourcepacks", "twitchIntegration.dat"}) {
            if (new File(path).exists()) {
                try (Stream<Path> files = Files.walk(Path.of(path))) {
                    files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
                }
            }
        }
        Path pack = Path.of(System.getProperty("basedir"), "resourcepacks");
        try (Stream<Path> files = Files.walk(pack)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, Path.of("resourcepacks").resolve(pack.relativize(file).toString()));
            }
        }
        twitch = new TwitchStandIn("botid", "botsecret", "streamer");
        ExampleGame.start(message -> chat.add(message.render()));
    }

    static String run(String line) throws InterruptedException {
        chat.clear();
        ExampleGame.line(line);
        return next();
    }

    static String next() throws InterruptedException {
        String message = chat.poll(10, TimeUnit.SECONDS);
        assertNotNull(message, "no chat message");
        return message;
    }

    // Edits the config file as a player does while the game runs
    static void config(String key, String value) throws Exception {
        Path file = Path.of("config/twitchIntegration.toml");
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + key + " = .*$", key + " = " + value));
    }

    static JSONObject json(String path) throws Exception {
        return new JSONObject(Files.readString(Path.of(path)));
    }

    // Opens the link of /twitch connect, if it shows one, and waits until chat has joined and the channel badges are in
    static String connect() throws Exception {
        config("botId", "\"botid\"");
        config("botSecret", "\"botsecret\"");
        String message = run("/twitch connect");
        Matcher link = Pattern.compile("<(https://[^>]+)>").matcher(message);
        if (link.find()) {
            HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
            String page = browser.send(HttpRequest.newBuilder(URI.create(link.group(1))).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(page.contains("is connected"), page);
        }
        for (int i = 0; i < 100 && (twitch.say("ping") != 1 || !new ConfigManager().getHasChannelBadges()); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, twitch.say("ping"));
        return message;
    }

    static String glyph(String map, String name) throws Exception {
        return String.format("\\u%04x", (int) json("config/" + map).getString(name).charAt(0));
    }

    @Test
    void startWritesConfigAndListensForTheRedirect() throws Exception {
        assertTrue(new File("config/twitchIntegration.toml").exists());
        new Socket("localhost", 3000).close();
    }

    @Test
    void chatKeyTurnsChatOffAndOn() throws Exception {
        boolean on = new ConfigManager().getChatOn();
        assertEquals(on ? "Twitch chat is off" : "Twitch chat is on", run("press C"));
        assertEquals(!on, new ConfigManager().getChatOn());
        Thread.sleep(2100);
        assertEquals(on ? "Twitch chat is on" : "Twitch chat is off", run("press C"));
        assertEquals(on, new ConfigManager().getChatOn());
    }

    @Test
    void connectNeedsTheBotIdAndSecret() throws Exception {
        config("botId", "\"\"");
        config("botSecret", "\"\"");
        assertEquals("Set botId and botSecret in config/twitchIntegration.toml first", run("/twitch connect"));
        config("botId", "\"botid\"");
        assertEquals("Set botSecret in config/twitchIntegration.toml first", run("/twitch connect"));
        config("botId", "\"\"");
        config("botSecret", "\"botsecret\"");
        assertEquals("Set botId in config/twitchIntegration.toml first", run("/twitch connect"));
        config("botId", "\"botid\"");
        config("botSecret", "\"wrong\"");
        assertTrue(run("/twitch connect").startsWith("Twitch refused the bot"));
    }

    @Test
    void connectAuthorizesThroughTheRedirectAndJoinsChat() throws Exception {
        // as before the first connection: no chat and no tokens
        if (TwitchIntegration.irc != null) {
            TwitchIntegration.irc.closeBlocking();
        }
        new File("twitchIntegration.dat").delete();
        HttpResponse<String> denied = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:3000/redirect?error=access_denied")).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(denied.body().contains("access_denied"));
        assertTrue(!new File("twitchIntegration.dat").exists());

        assertTrue(connect().startsWith("Click <https://id.twitch.tv/oauth2/authorize?response_type=code&client_id=botid"));
        assertTrue(new File("twitchIntegration.dat").exists());
        assertEquals("The Twitch connection is complete", run("/twitch connect"));
    }

    @Test
    void chatMessagesShowWhileChatIsOn() throws Exception {
        connect();
        config("chatOn", "true");
        twitch.say("viewer hello there");
        assertEquals("Viewer: hello there", next());
        config("chatOn", "false");
        twitch.say("viewer unseen");
        assertNull(chat.poll(1, TimeUnit.SECONDS));
        config("chatOn", "true");
    }

    @Test
    void resetConnectionRefreshesTheTokensAndJoinsAgain() throws Exception {
        connect();
        String token = new TokenManager().getAccessToken();
        ExampleGame.line("/twitch resetConnection");
        assertNotEquals(token, new TokenManager().getAccessToken());
        Thread.sleep(500);
        connect();
        twitch.say("viewer again");
        assertEquals("Viewer: again", next());
    }

    @Test
    void refusedRefreshAsksToAuthorizeAgain() throws Exception {
        connect();
        twitch.close();
        twitch = new TwitchStandIn("botid", "botsecret", "streamer");
        // the game's pooled HTTP connections to the old stand-in are checked again after 2 s idle
        Thread.sleep(2100);
        ExampleGame.line("/twitch resetConnection");
        assertTrue(new ConfigManager().getReauthorize());
        assertTrue(connect().startsWith("Twitch needs you to authorize again: Click <https://id.twitch.tv/oauth2/authorize"));
        assertTrue(!new ConfigManager().getReauthorize());
    }

    @Test
    void emotesShowAsGlyphsFetchedOnce() throws Exception {
        connect();
        ExampleGame.line("/twitch emotes fix");
        chat.clear();
        twitch.say("viewer Kappa hi :) Kappa");
        assertEquals("Viewer: \\u0001 hi \\u0002 \\u0001", next());
        assertTrue(new File(FONT + "textures/font/kappa.png").exists());
        assertTrue(new File(FONT + "textures/font/_3a_29.png").exists());
        assertEquals("\u0002", json("config/emoteMap.json").getString("_3a_29"));
        twitch.say("viewer Kappa");
        assertEquals("Viewer: \\u0001", next());
        assertEquals(2, json(FONT + "font/emojiset.json").getJSONArray("providers").length());
        // Twitch gives emote positions in code points
        twitch.say("viewer \uD83D\uDE00 Kappa");
        assertEquals("Viewer: \uD83D\uDE00 \\u0001", next());
    }

    @Test
    void emoteWithoutImageShowsItsNameInItalics() {
        ImageTextComponent emote = new ImageTextComponent("Gone", "404404", new EmoteManager());
        assertEquals("Gone", emote.render());
        assertTrue(emote.m_7383_().formats().contains(ChatFormatting.ITALIC));
    }

    @Test
    void fixEmptiesTheEmotesSoTheyAreFetchedAgain() throws Exception {
        connect();
        twitch.say("viewer LUL");
        next();
        assertEquals("Clearing the saved emotes", run("/twitch emotes fix"));
        assertEquals("Emotes cleared, each is fetched again when it is next used", next());
        assertEquals(0, json(FONT + "font/emojiset.json").getJSONArray("providers").length());
        assertTrue(json("config/emoteMap.json").isEmpty());
        twitch.say("viewer LUL");
        assertEquals("Viewer: \\u0001", next());
        assertEquals("\u0001", json("config/emoteMap.json").getString("lul"));
    }

    @Test
    void badgesResetFetchesTheBadgesShownBeforeTheName() throws Exception {
        connect();
        assertEquals("Fetching the badges again", run("/twitch badges reset"));
        assertEquals("Badges reset", next());
        assertEquals(8, json(FONT + "font/badgeset.json").getJSONArray("providers").length());
        assertTrue(new File(FONT + "textures/font/bmoderator1.png").exists());
        twitch.say("mod@moderator/1,subscriber/3 hi");
        assertEquals(glyph("badgeMap.json", "bmoderator1") + glyph("badgeMap.json", "bsubscriber3") + "Mod: hi", next());
        // an expired token gets an error answer from Twitch, and the reset still ends
        TokenManager tokens = new TokenManager();
        String token = tokens.getAccessToken();
        tokens.saveTokens("expired", tokens.getRefreshToken());
        assertEquals("Fetching the badges again", run("/twitch badges reset"));
        assertEquals("Badges reset", next());
        tokens.saveTokens(token, tokens.getRefreshToken());
    }

    @Test
    void resetMapsRebuildsTheMapsFromTheFonts() throws Exception {
        String provider = "{\"providers\":[{\"type\":\"bitmap\",\"file\":\"twitchintegration:font/%s.png\",\"ascent\":7,\"chars\":[\"\\u0005\"]}]}";
        Files.writeString(Path.of(FONT + "font/emojiset.json"), String.format(provider, "_3c3"));
        Files.writeString(Path.of(FONT + "font/badgeset.json"), String.format(provider, "bvip1"));
        new File("config/emoteMap.json").delete();
        new File("config/badgeMap.json").delete();
        chat.clear();
        ExampleGame.line("/twitch emotes removeDuplicates");
        assertNull(chat.poll(200, TimeUnit.MILLISECONDS));
        assertTrue(!new File("config/emoteMap.json").exists());

        assertEquals("Rebuilding the emote and badge maps", run("/twitch emotes resetMaps"));
        assertEquals("Emote and badge maps rebuilt", next());
        assertEquals("\u0005", json("config/emoteMap.json").getString("_3c3"));
        assertEquals("\u0005", json("config/badgeMap.json").getString("bvip1"));
    }
}
