package ca.valnotia.twitchintegration.irc;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.server.TokenManager;

import java.net.URI;

// Twitch chat client for the account that the stored tokens belong to
public class Irc extends Client {
    public Irc(TokenManager tokenManager) {
        super(URI.create("wss://irc-ws.chat.twitch.tv:443"));
        String accessToken = tokenManager.getAccessToken();
        setPassword(accessToken);
        setAccount(TwitchIntegration.twitchApiInterface.getLoginFromToken(accessToken));
    }
}
