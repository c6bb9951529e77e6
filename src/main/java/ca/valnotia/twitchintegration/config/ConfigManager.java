/*
 * Gives get and store access to the TOML settings. Every get reads the whole file again, and every
 * store reads it, changes one field and writes it all back. Both steps lock on the class, so two
 * stores from threads of this process can't overwrite each other's change. Instances hold no
 * state, so any number of them may be created.
 */
package ca.valnotia.twitchintegration.config;

import ca.valnotia.twitchintegration.TwitchIntegration;

import com.moandjiezana.toml.Toml;
import com.moandjiezana.toml.TomlWriter;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

public class ConfigManager {
    private static final File FILE = new File("config/twitchIntegration.toml");

    // Read at each call so that edits to the file while the game runs are seen
    private static synchronized Config read() {
        // A missing file gives the defaults rather than an error, so getters work before anything
        // was ever stored.
        if (!FILE.exists()) {
            return new Config();
        }
        return new Toml().read(FILE).to(Config.class);
    }

    private static synchronized void store(Consumer<Config> change) {
        // Reading first keeps every other setting as the file has it; only the field the consumer
        // sets changes.
        Config config = read();
        change.accept(config);
        try {
            new TomlWriter().write(config, FILE);
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("Failed to save config file");
            TwitchIntegration.LOGGER.error(e.toString());
        }
    }

    public String getBotId() {
        return read().botId;
    }

    public String getBotSecret() {
        return read().botSecret;
    }

    public String getUuid() {
        return read().uuid;
    }

    public void storeUuid(String uuid) {
        store(config -> config.uuid = uuid);
    }

    public boolean getChatOn() {
        return read().chatOn;
    }

    public void storeChatOn(boolean chatOn) {
        store(config -> config.chatOn = chatOn);
    }

    public boolean getReauthorize() {
        return read().reauthorize;
    }

    public void setReauthorize(boolean reauthorize) {
        store(config -> config.reauthorize = reauthorize);
    }

    public void storePause(boolean pause) {
        store(config -> config.pause = pause);
    }

    public boolean getHasChannelBadges() {
        return read().hasChannelBadges;
    }

    public void storeHasChannelBadges(boolean hasChannelBadges) {
        store(config -> config.hasChannelBadges = hasChannelBadges);
    }

    public void storeHasGlobalBadges(boolean hasGlobalBadges) {
        store(config -> config.hasGlobalBadges = hasGlobalBadges);
    }
}
