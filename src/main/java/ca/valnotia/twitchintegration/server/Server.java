/*
 * Serves /redirect, where the browser lands with an OAuth authorization code. The code is traded
 * for tokens at Twitch's token endpoint, and the browser gets a short page. After a success, the
 * chat client is reconnected and channel badges are fetched once. start() must follow construction
 * before any request is served. State is shared through TwitchIntegration's static fields, and
 * ConfigManager supplies the client ID, secret and badge flag.
 */
package ca.valnotia.twitchintegration.server;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Irc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

// Local server that Twitch redirects the browser to once the streamer authorized the bot
public class Server {
    private final HttpServer httpServer;
    private final CloseableHttpClient httpclient = HttpClients.createDefault();

    public Server(int port) throws IOException {
        // A backlog of 0 lets the JDK choose its default; a port already in use makes create throw
        // an IOException.
        httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        httpServer.createContext("/redirect", this::redirect);
    }

    public void start() {
        httpServer.start();
        TwitchIntegration.LOGGER.info("Listening for the Twitch redirect on port {}", httpServer.getAddress().getPort());
    }

    private void redirect(HttpExchange exchange) throws IOException {
        String code = null;
        String error = "no code";
        // A repeated parameter keeps its last value; the message stays "no code" when Twitch sent
        // neither code nor error.
        for (NameValuePair param : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
            if (param.getName().equals("code")) {
                code = param.getValue();
            } else if (param.getName().equals("error")) {
                error = param.getValue();
            }
        }
        // saveTokens runs only when a code is present, so "?error=access_denied" gives a 400 page
        // ending in "access_denied", and a refused code gives 400 with "no code".
        boolean connected = code != null && saveTokens(code);
        String page = connected ? "Twitch Integration is connected, you can go back to the game."
                : "Twitch Integration could not connect: " + error;
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the char count, because sendResponseHeaders
        // needs the exact body size.
        exchange.sendResponseHeaders(connected ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }

        // Chat is reconnected only after the page is written and its stream closed, so the browser
        // gets its answer first.
        if (connected) {
            TwitchIntegration.LOGGER.info("Connecting to twitch chat");
            if (TwitchIntegration.irc != null) {
                // Closing the old client first keeps a repeated authorization from leaving two
                // chat connections open.
                TwitchIntegration.irc.close();
            }
            // Irc reads the access token just saved and asks the Twitch API for the login it
            // belongs to.
            TwitchIntegration.irc = new Irc(TwitchIntegration.tokenManager);
            TwitchIntegration.irc.connect();

            // Channel badges are requested only while the config flag is still false.
            if (!new ConfigManager().getHasChannelBadges()) {
                TwitchIntegration.twitchApiInterface.getChannelBadges(TwitchIntegration.tokenManager.getAccessToken());
            }
        }
    }

    // Exchanges the authorization code for the streamer's tokens
    private boolean saveTokens(String code) throws IOException {
        ConfigManager configManager = new ConfigManager();
        HttpPost tokenReq = new HttpPost("https://id.twitch.tv/oauth2/token");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("client_id", configManager.getBotId()));
        nvps.add(new BasicNameValuePair("client_secret", configManager.getBotSecret()));
        nvps.add(new BasicNameValuePair("code", code));
        nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
        // OAuth requires this to equal the redirect_uri sent when authorization began; it names
        // port 3000 and /redirect.
        nvps.add(new BasicNameValuePair("redirect_uri", "http://localhost:3000/redirect"));
        tokenReq.setEntity(new UrlEncodedFormEntity(nvps));
        // try-with-resources releases the response even on the early non-200 return.
        try (CloseableHttpResponse res = httpclient.execute(tokenReq)) {
            TwitchIntegration.LOGGER.info("Authorization code res {}", res.getStatusLine());
            if (res.getStatusLine().getStatusCode() != 200) {
                return false;
            }
            // A 200 body that lacks access_token or refresh_token throws a JSONException out of
            // redirect before any page is sent.
            JSONObject obj = new JSONObject(EntityUtils.toString(res.getEntity()));
            TwitchIntegration.tokenManager.saveTokens(obj.getString("access_token"), obj.getString("refresh_token"));
            // The reauthorize flag is cleared only after the tokens are saved, so it stays set
            // when the exchange fails.
            configManager.setReauthorize(false);
            return true;
        }
    }
}
