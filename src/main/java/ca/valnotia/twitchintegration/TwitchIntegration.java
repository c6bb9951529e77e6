/*
 * Holds the shared logger, Twitch API helper, token manager and chat client as static fields that
 * the other classes reach directly.
 */
package ca.valnotia.twitchintegration;

import ca.valnotia.twitchintegration.irc.Irc;
import ca.valnotia.twitchintegration.server.TokenManager;
import ca.valnotia.twitchintegration.twitchapiinterface.TwitchApiInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitchIntegration {
    public static final Logger LOGGER = LoggerFactory.getLogger("twitchintegration");
    public static TwitchApiInterface twitchApiInterface = new TwitchApiInterface();
    public static TokenManager tokenManager = new TokenManager();
    /**
     * Null until the redirect server first saves tokens; each later successful redirect closes
     * this client and replaces it.
     */
    public static Irc irc;
}
