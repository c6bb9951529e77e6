/*
 * The field initializers are the values ConfigManager hands back when the TOML file does not exist
 * yet.
 */
package ca.valnotia.twitchintegration.config;

// Settings kept in config/twitchIntegration.toml
public class Config {
    String botId = "";
    String botSecret = "";
    String uuid = "";
    boolean chatOn = true;
    boolean reauthorize = false;
    boolean pause = false;
    boolean hasChannelBadges = false;
    boolean hasGlobalBadges = false;
}
