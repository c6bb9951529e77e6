/*
 * Client start-up for the mod. It registers the Twitch command and a tick handler that flips the
 * stored chat-on setting when the bound key fires. It then starts a local server on port 3000,
 * writes a default config if none exists, and logs in the bot. When a token file exists it
 * refreshes tokens, connects IRC and fetches channel badges if none are stored. keyDown is shared
 * between the tick thread and a single-thread scheduler that clears it two seconds after a press,
 * so holding the key toggles only once per window.
 */
package ca.valnotia.twitchintegration.client;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.commands.TwitchCommand;
import ca.valnotia.twitchintegration.config.Config;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Irc;
import ca.valnotia.twitchintegration.server.Server;

import com.moandjiezana.toml.TomlWriter;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

public class ClientEntryPoint implements ClientModInitializer {
    /**
     * Set by the tick handler on a press and cleared by the scheduled releaseKeyPressed task.
     */
    private boolean keyDown = false;
    ScheduledExecutorService delayKeyPress = Executors.newSingleThreadScheduledExecutor();
    // Default key 67 is the C key
    private static KeyMapping keyBindingChatVisible = KeyBindingHelper.registerKeyBinding(
            new KeyMapping("key.twitchintegration.chaton", InputConstants.Type.KEYSYM, 67, "key.twitchintegration.category"));

    private void createConfig() {
        // The relative path resolves against the working directory, and an existing file is never
        // overwritten.
        File f = new File("config/twitchIntegration.toml");

        // if file doesnt exists, then create it
        if(f.exists() == false){
            try {
                final Config config = new Config();
                final TomlWriter tomlWriter = new TomlWriter();
                // Serialises a fresh Config as the default TOML; a failure is only logged and
                // start-up continues.
                tomlWriter.write(config, new File("config/twitchIntegration.toml"));
                TwitchIntegration.LOGGER.info("Config file created!");

            } catch (IOException e) {
                TwitchIntegration.LOGGER.info("Failed to create initial config file");
                TwitchIntegration.LOGGER.error(e.toString());
            }
        }
    }

	@Override
	public void onInitializeClient() {
        CommandRegistrationCallback.EVENT.register(((dispatcher, registryAccess, environment) -> TwitchCommand.register(dispatcher)));

        Object[] emptyArgs = {};

        ClientTickEvents.END_CLIENT_TICK.register((client) -> {
            // Checked once per client tick; the keyDown guard blocks repeat toggles until the
            // delayed release runs.
            if (keyBindingChatVisible.m_90857_() && !keyDown)
            {
              // Set keyPressed flag to true so we only run logic once
              keyDown = true;
              // Reads the stored value afresh on each press and stores its negation.
              ConfigManager configManager = new ConfigManager();
              boolean on = configManager.getChatOn();
              configManager.storeChatOn(!on);
      
              Minecraft minecraft = Minecraft.m_91087_();
              LocalPlayer player = minecraft.f_91074_;
      
              MutableComponent msg;
              // The message reports the new state, so a setting that was on produces the off
              // message.
              if(on) {
                msg = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.chat.off", null, emptyArgs)).m_130940_(ChatFormatting.AQUA);
                player.m_213846_(msg);
              } else {
                msg = MutableComponent.m_237204_(new TranslatableContents("chat.twitch.chat.on", null, emptyArgs)).m_130940_(ChatFormatting.AQUA);
                player.m_213846_(msg);
              }
              
              // Release the key 2 seconds later so we don't spam the chat
              delayKeyPress.schedule(this::releaseKeyPressed, 2L, TimeUnit.SECONDS);
            }
        });

		try {
            // The Server is built first, but the config is created before ConfigManager reads it,
            // so a default file exists by then.
            Server server = new Server(3000);
            this.createConfig();
            server.start();

            ConfigManager configManager = new ConfigManager();

            // Bot login is gated on the stored id and secret, and a false login result produces no
            // log line.
            if(configManager.getBotId() != "" && configManager.getBotSecret() != "") {
                final boolean botCorrect = TwitchIntegration.twitchApiInterface.login();
                if(botCorrect) {
                    TwitchIntegration.LOGGER.info("Successfully logged in to twitch client");
                }
            }

            TwitchIntegration.LOGGER.info("Successfully logged in to twitch client");

            // Refresh tokens if the token file exists
            if(TwitchIntegration.tokenManager.checkTokenFile()) {
                TwitchIntegration.LOGGER.info("Refreshing access tokens");
                boolean tokensRefreshed = TwitchIntegration.tokenManager.refreshTokens();

                if(tokensRefreshed) {
                    TwitchIntegration.LOGGER.info("Connecting to twitch chat");
                    TwitchIntegration.irc = new Irc(TwitchIntegration.tokenManager);
                    TwitchIntegration.irc.connect();

                    // Badges are fetched with the fresh access token only while the config says
                    // none are stored.
                    if(!configManager.getHasChannelBadges()) {
                        String token = TwitchIntegration.tokenManager.getAccessToken();
                        TwitchIntegration.twitchApiInterface.getChannelBadges(token);
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            // This catch must stay ahead of the IOException catch because
            // UnsupportedEncodingException is a subclass of it.
            TwitchIntegration.LOGGER.info("Failed to log in to twitch client");
            TwitchIntegration.LOGGER.error(e.toString());
        } catch (IOException e) {
            // Covers other IOExceptions from server start-up and the login and token steps.
            TwitchIntegration.LOGGER.info("Failed to start local running server");
            TwitchIntegration.LOGGER.error(e.toString());
         }
	}

    /**
     * Runs on the scheduler thread two seconds after a press, re-enabling the toggle.
     */
    private void releaseKeyPressed() {
        this.keyDown = false;
    }
}
