/*
 * Registers the client-side twitch command tree and runs each subcommand against the local
 * player's chat. connect checks the bot id and secret in config, logs in through the shared
 * TwitchIntegration.twitchApiInterface, then either reports that tokens already exist or posts a
 * clickable authorization link and stores the player's UUID. The emote and badge handlers wrap
 * their reset work between a start and a completion message, and resetMaps and fix also set a
 * pause flag in config while they work. resetConnection refreshes tokens and replaces the shared
 * TwitchIntegration.irc client. Every handler returns 1 whatever the outcome.
 */
package ca.valnotia.twitchintegration.commands;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.chat.BadgeManager;
import ca.valnotia.twitchintegration.chat.EmoteManager;
import ca.valnotia.twitchintegration.config.ConfigManager;
import ca.valnotia.twitchintegration.irc.Irc;
import ca.valnotia.twitchintegration.server.TokenManager;
import ca.valnotia.twitchintegration.twitchapiinterface.TwitchApiInterface;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.io.UnsupportedEncodingException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Holds only static members; each handler takes its player from the static Minecraft accessor and
 * ignores the context argument it is given.
 */
public final class TwitchCommand {
    /**
     * Only the leaf nodes carry executes, so the bare twitch, emotes and badges paths run no
     * handler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher){
        dispatcher.register(Commands.m_82127_("twitch").then(
            // Start authorization flow
            Commands.m_82127_("connect").executes((c) -> {
                return postUrlCommand(c);
            }))
            .then(
                // Emote commands
                Commands.m_82127_("emotes")
                .then(Commands.m_82127_("removeDuplicates").executes((c) -> {
                    return removeDuplicates(c);
                }))
                .then(Commands.m_82127_("resetMaps").executes((c) -> {
                    return resetMaps(c);
                }))
                .then(Commands.m_82127_("fix").executes((c) -> {
                    return fix(c);
                }))
            )
            // Command to reset connection to IRC
            .then(Commands.m_82127_("resetConnection").executes((c) -> {
                return resetConnection(c);
            }))
            // Badge commands
            .then(Commands.m_82127_("badges").then(Commands.m_82127_("reset").executes((c) -> {
                return badgeReset(c);
            })))
        );
    }

    //  /twitch connect
    public static int postUrlCommand(CommandContext<CommandSourceStack> c)
    {
        // Managers are created fresh on each call; nothing is kept in fields between invocations.
        TokenManager tokenManager = new TokenManager();
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        String langLookup = "chat.twitch.connect";
        ConfigManager configManager = new ConfigManager();
        Object[] emptyArgs = {};
        MutableComponent msg;
        // Make sure all bot info is available before trying to log into API
        if ("".equals(configManager.getBotId()) && "".equals(configManager.getBotSecret())){
            // The combined check runs first so a config missing both values gets the single
            // missingbotvars message; only then are id and secret checked one at a time, and each
            // branch returns before any API login is tried.
            msg = MutableComponent.m_237204_(
                new TranslatableContents("chat.twitch.connect.missingbotvars", null, emptyArgs)
            ).m_130940_(ChatFormatting.RED);

            player.m_213846_(msg);
            return 1;
        }
        else if ("".equals(configManager.getBotId())){
            msg = MutableComponent.m_237204_(
                new TranslatableContents("chat.twitch.connect.missingbotid", null, emptyArgs)
            ).m_130940_(ChatFormatting.RED);

            player.m_213846_(msg);
            return 1;
        }
        else if ("".equals(configManager.getBotSecret())){
            msg = MutableComponent.m_237204_(
                new TranslatableContents("chat.twitch.connect.missingbotsecret", null, emptyArgs)
            ).m_130940_(ChatFormatting.RED);

            player.m_213846_(msg);
            return 1;
        }
        // Bot info available, try logging into API
        try {
            // A false result from login ends the command with the errorBot message, so no
            // authorization link is posted.
            boolean botCorrect = TwitchIntegration.twitchApiInterface.login();
            if (!botCorrect){
                msg = MutableComponent.m_237204_(
                    new TranslatableContents("chat.twitch.connect.errorBot", null, emptyArgs)
                ).m_130940_(ChatFormatting.RED);

                player.m_213846_(msg);
                // stop here so auth doesn't start if bot can't be logged into
                return 1;
            }
        }
        catch (UnsupportedEncodingException e) {
            // If login throws this exception it is only logged, and control falls through to the
            // token check below as if login had succeeded.
            TwitchIntegration.LOGGER.error(e.toString());
        }
        
        // if tokens exist, don't need to authorize again
        if (tokenManager.checkTokenFile() && !configManager.getReauthorize()) {
            msg = MutableComponent.m_237204_(
                new TranslatableContents("chat.twitch.connect.completed", null, emptyArgs)
            );
    
            player.m_213846_(msg);
            return 1;
        }
        
        // If the reauthorize config is set, use the reauthorization message
        if (configManager.getReauthorize()) {
            langLookup = "chat.twitch.reauth";
        }
        
        // The bot id serves as the OAuth client id, and the scope list is appended directly after
        // the trailing scope parameter.
        String url = String.format("https://id.twitch.tv/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=http://localhost:3000/redirect&scope=", configManager.getBotId());
        
        String[] scopes = {
            "chat:read", "chat:edit", "channel:manage:polls", "channel:manage:predictions", 
            "channel:read:hype_train", "channel:read:subscriptions", "channel:read:polls",
            "channel:read:predictions", "channel:read:redemptions", "moderator:manage:banned_users",
            "moderator:read:chat_settings", "moderator:manage:chat_settings", "channel:moderate"
        };
        // Scopes are joined with + and each colon is percent-encoded, so chat:read and chat:edit
        // become chat%3Aread+chat%3Aedit.
        String scopeStr = String.join("+", scopes).replace(":", "%3A");
        // Wraps the full URL in a JSON text component with an open_url click event, so the word
        // Click opens the browser; the URL holds no quotes, so it goes in unescaped.
        String json = String.format("{\"text\":\"Click\",\"clickEvent\":{\"action\":\"open_url\",\"value\":\"%s%s\"}}", url, scopeStr);
        
        // Parses the JSON into a component, then applies blue and underline styling on top of it.
        Component twitchLink = Component.Serializer.m_130701_(json)
                .m_130940_(ChatFormatting.BLUE)
                .m_130940_(ChatFormatting.UNDERLINE);
        
        // The link is the only translation argument, so it fills the first placeholder of
        // whichever lang key was chosen above.
        Object[] textArgs = {twitchLink};

        MutableComponent finalText = MutableComponent.m_237204_(
            new TranslatableContents(langLookup, null, textArgs)
            ).m_130940_(ChatFormatting.AQUA);
    
        // The whole line is aqua, while the link keeps its own blue underlined style.
        player.m_213846_(finalText);
    
        // Stored only when a link is posted; the IRC client reads this value back with
        // UUID.fromString when it is constructed.
        configManager.storeUuid(player.m_20148_().toString());
        return 1;
    }

    // /twitch emotes removeDuplicates, does nothing
    private static int removeDuplicates(CommandContext<CommandSourceStack> c){
        return 1;
    }

    // /twitch emotes resetMaps
    private static int resetMaps(CommandContext<CommandSourceStack> c){
        // Emotes and badges are both cleared here, unlike fix, which touches only emotes.
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        ConfigManager configManager = new ConfigManager();
        EmoteManager emoteManager = new EmoteManager();
        BadgeManager badgeManager = new BadgeManager();
        MutableComponent msgStart;
        MutableComponent msgComplete;
        Object[] emptyArgs = {};
        // Pause the message processing so nothing else happens while maps are being reset
        configManager.storePause(true);
        // The pause flag is set before any message is sent and cleared only after both maps are
        // reset and the completion message is shown.
        msgStart = MutableComponent.m_237204_(
            new TranslatableContents("chat.twitch.emotes.resetStart", null, emptyArgs)
        ).m_130940_(ChatFormatting.GOLD);
        
        player.m_213846_(msgStart);
        // Reset emotes map
        emoteManager.resetMap();
        // Reset badges map
        badgeManager.resetMap();
        msgComplete = MutableComponent.m_237204_(
            new TranslatableContents("chat.twitch.emotes.resetComplete", null, emptyArgs)
        ).m_130940_(ChatFormatting.GOLD);
        
        player.m_213846_(msgComplete);
        
        configManager.storePause(false);
        
        return 1;
    }

    // /twitch emotes fix
    private static int fix(CommandContext<CommandSourceStack> c){
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        ConfigManager configManager = new ConfigManager();
        EmoteManager emoteManager = new EmoteManager();
        Object[] emptyArgs = {};

        // Same pause bracket as resetMaps, but only resetEmotes runs, so badge data is left alone.
        configManager.storePause(true);
        // Needs to be MutableComponent so it can be styled
        MutableComponent msgStart = MutableComponent.m_237204_(
            new TranslatableContents("chat.twitch.emotes.fixStart", null, emptyArgs)
        ).m_130940_(ChatFormatting.GOLD);
        
        player.m_213846_(msgStart);
        
        emoteManager.resetEmotes();

        MutableComponent msgComplete = MutableComponent.m_237204_(
            new TranslatableContents("chat.twitch.emotes.fixComplete", null, emptyArgs)
        ).m_130940_(ChatFormatting.GOLD);
        
        player.m_213846_(msgComplete);
        
        configManager.storePause(false);

        return 1;
    }

    // /twitch resetConnection
    private static int resetConnection(CommandContext<CommandSourceStack> c){
        // Sends no chat feedback in any case; when no token file exists it does nothing at all,
        // and results appear only in the log.
        TokenManager tokenManager = new TokenManager();
        ConfigManager configManager = new ConfigManager();
        boolean tokensRefreshed;

        if (tokenManager.checkTokenFile()){
            TwitchIntegration.LOGGER.info("Refreshing access tokens");
            try {
                // Only a successful refresh replaces the IRC client; on false the current
                // connection, if any, is left untouched.
                tokensRefreshed = tokenManager.refreshTokens();
                
                // With new tokens, start new IRC client
                if (tokensRefreshed) {
                    if (TwitchIntegration.irc != null){
                        // Closing the old client before replacing the shared field keeps two
                        // connections from running side by side.
                        TwitchIntegration.irc.close();
                    }
                    // The new client shares this TokenManager and is connected right after
                    // construction.
                    TwitchIntegration.irc = new Irc(tokenManager);
                    TwitchIntegration.irc.connect();
                    // Get channel badges if not done yet
                    if (!configManager.getHasChannelBadges()){
                        TwitchApiInterface client = new TwitchApiInterface();
                        client.login();
                        String token = tokenManager.getAccessToken();
                        client.getChannelBadges(token);
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                // An encoding failure from refresh or login is printed to stderr rather than the
                // mod logger, and the command still returns 1.
                e.printStackTrace();
            }
        }

        return 1;
    }
    // /twitch badges reset
    private static int badgeReset(CommandContext<CommandSourceStack> c){
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        ConfigManager configManager = new ConfigManager();
        BadgeManager badgeManager = new BadgeManager();
        TokenManager tokenManager = new TokenManager();
        MutableComponent msgStart;
        MutableComponent msgComplete;
        Object[] emptyArgs = {};

        // Global badges are requested first, then channel badges, and resetBadges runs only after
        // both requests.
        msgStart = MutableComponent.m_237204_(
            new TranslatableContents("chat.twitch.badges.reset.start", null, emptyArgs)
        ).m_130940_(ChatFormatting.GOLD);
        player.m_213846_(msgStart);

        // Store global badges for all users
        TwitchIntegration.twitchApiInterface.getGlobalBadges();
        // Store channel specific badges for this channel
        String token = tokenManager.getAccessToken();
        // Channel badges need the current access token from the token manager, passed to the
        // shared interface.
        TwitchIntegration.twitchApiInterface.getChannelBadges(token);
        // Reset badges map
        badgeManager.resetBadges();

        msgComplete = MutableComponent.m_237204_(
            new TranslatableContents("chat.twitch.badges.reset.complete", null, emptyArgs)
        ).m_130940_(ChatFormatting.GOLD);
        player.m_213846_(msgComplete);

        // Clears the pause flag at the end, leaving message processing unpaused whatever its
        // earlier state.
        configManager.storePause(false);
        
        return 1;
    }
}
