/*
 * Connects to Twitch chat over a WebSocket, signs in with a stored OAuth token and renders each
 * incoming chat line into the local player's chat, with badge and emote images. setPassword and
 * setAccount must be called before the connection opens, because onOpen sends both values.
 * onMessage parses the tag block into a map, turns badge and emote tags into ImageTextComponents
 * backed by managers created in the constructor, and splits the text around emote positions into
 * gray text pieces. The same method answers server PINGs. The player reference is fetched again on
 * a message if it was null at construction.
 */
package ca.valnotia.twitchintegration.irc;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.chat.BadgeManager;
import ca.valnotia.twitchintegration.chat.EmoteManager;
import ca.valnotia.twitchintegration.chat.EmoteObj;
import ca.valnotia.twitchintegration.chat.ImageTextComponent;
import ca.valnotia.twitchintegration.config.ConfigManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The player, managers and UUID are captured once when the client is built; only player is
 * refreshed later, in onMessage.
 */
public class Client extends WebSocketClient {
    String password;
    String account;
    LocalPlayer player;
    UUID uuid;
    EmoteManager emoteManager;
    BadgeManager badgeManager;

    public Client(URI serverUri) {
        super(serverUri);
        Minecraft minecraft = Minecraft.m_91087_();
        player = minecraft.f_91074_;
        ConfigManager configManager = new ConfigManager();
        // Throws if the stored UUID string is not a valid UUID, so a UUID must already be in
        // config before a client is created.
        uuid = UUID.fromString(configManager.getUuid());
        emoteManager = new EmoteManager();
        badgeManager = new BadgeManager();
        TwitchIntegration.LOGGER.info("Created Client instance");
    }

    public void setPassword(String accessToken){
        // Holds a ready-to-send line: a token abc123 becomes PASS oauth:abc123.
        password = String.format("PASS oauth:%s", accessToken);
    }
    public void setAccount(String account){
        this.account = account;
    }

    /**
     * Parses the message tags into a map
     * @param tags message tags from onMessage()
     * @return	map of message details/tags
     */
    private HashMap<String, String> tagParser(String tags) {

        HashMap<String, String> map = new HashMap<String, String>();

        // Splitting on ; and then = turns @badge-info=;badges=broadcaster/1;color= into keys
        // @badge-info, badges and color, with the first key keeping its @. A tag with no value
        // splits into one part, because trailing empty strings are dropped, and maps to the empty
        // string; any text after a second = is lost.
        String[] strTags = tags.split(";");

        for(int i = 0; i < strTags.length; i++){
            String[] curTag = strTags[i].split("=");
            if(curTag.length == 1){
                map.put(curTag[0], "");
            } 
            else {
                map.put(curTag[0], curTag[1]);
            }
        }
        
        return map;
    }

    /**
     * Escapes a value for use inside a JSON string literal
     * @param value text to escape
     * @return escaped text
     */
    private static String jsonEscape(String value) {
        // String.valueOf turns a null input into the text null, so a missing tag doesn't throw
        // here.
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            }
            else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            }
            else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        // Requesting tags makes each PRIVMSG start with the tag block that onMessage reads as
        // parts[0]; PASS is sent before NICK, and the client joins the channel named after its own
        // account.
        send("CAP REQ :twitch.tv/commands twitch.tv/tags");
        send(password);
        send(String.format("NICK %s", account));
        send(String.format("JOIN #%s", account));
    }

    /**
     * Handles a message received from the IRC server
     * @param message   raw IRC line, starting with the message tags
     */
    @Override
    public void onMessage(String message) {
        TwitchIntegration.LOGGER.debug("Inside onMessage");
        TwitchIntegration.LOGGER.debug(message);
        
		// PRIVMSG is tested first, so a chat line whose text contains PING is rendered, not
		// answered; lines matching neither are ignored.
		if (message.contains("PRIVMSG")){
            // Lines are dropped until a player exists, and the player is then cached for later
            // messages.
            if (player == null) {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft.f_91074_ == null) {
                    return;
                }
                player = minecraft.f_91074_;
            }
            // Split into different parts to be used later
            String[] parts = message.split(" ");
            String tags = parts[0];
            // A tagged PRIVMSG splits into tags, prefix, PRIVMSG and #channel, then the text, so
            // words from index 4 on are the message: @a=b :u!u@u PRIVMSG #chan :hi there gives :hi
            // there.
            String[] msgArr = Arrays.copyOfRange(parts, 4, parts.length);
            // Remove carriage returns
            String msg = String.join(" ", msgArr).replaceAll("(\\r|\\n)", "");

            // Drops the leading colon, so the emote offsets from the tags line up with index 0 of
            // msg.
            msg = msg.substring(1);
            
            HashMap<String, String> tagMap = tagParser(tags);
			TwitchIntegration.LOGGER.debug("tagMap: {}", tagMap);
			if ("".equals(tagMap.get("emotes"))) {
				TwitchIntegration.LOGGER.debug("no emotes");
			}
            List<Component> twitchMsg = new ArrayList<Component>();
            List<ImageTextComponent> userBadges = new ArrayList<ImageTextComponent>();
            // Get user's badges if they have any
            if (tagMap.get("badges").length() > 0) {
                // Each entry such as subscriber/12 gives an ImageTextComponent built from set name
                // subscriber and version 12, kept in tag order.
                String[] badges = tagMap.get("badges").split(",");
                
                for(int i = 0; i < badges.length; i++){
                    String[] badgeParts = badges[i].split("/");
                    ImageTextComponent curBadge = new ImageTextComponent(badgeParts[0], badgeParts[1], badgeManager);
                    userBadges.add(curBadge);
                }
            }
            // If there are emotes, figure out where they are in the message
            if (tagMap.get("emotes").length() > 0){
                
                // The tag lists id:start-end ranges split by /, with repeats of one emote joined
                // by commas, as in 25:0-4,12-16/1902:6-10.
                String[] emotes = tagMap.get("emotes").split("/");
                List<EmoteObj> fullEmotes = new ArrayList<EmoteObj>();

                for(int j = 0; j < emotes.length; j++){
                    String[] curParts = emotes[j].split(":");
                    
                    // if more than one of the same emote
                    if (curParts[1].contains(",")){
                        String[] copies = curParts[1].split(",");
                        for(int k = 0; k < copies.length; k++){

                            // Tag offsets are treated as code point counts and converted to char
                            // indices; the end is the offset of the next code point minus one, so
                            // for hi Kappa with 25:3-7, startPos is 3 and endPos 7.
                            fullEmotes.add(new EmoteObj(
                                curParts[0], 
                                msg.offsetByCodePoints(0, Integer.parseInt(copies[k].split("-")[0])), 
                                msg.offsetByCodePoints(0, Integer.parseInt(copies[k].split("-")[1]) + 1) - 1));
                        }
                    }
                    else {
                        fullEmotes.add(new EmoteObj(
                            curParts[0],
                            msg.offsetByCodePoints(0, Integer.parseInt(curParts[1].split("-")[0])),
                            msg.offsetByCodePoints(0, Integer.parseInt(curParts[1].split("-")[1]) + 1) - 1));
                    }
                }
                
                // Sort emotes by start position
                List<EmoteObj> sortedEmotes = new ArrayList<EmoteObj>();
                // Selection sort: each pass takes the smallest remaining startPos into
                // sortedEmotes and resets the sentinel; the strict comparison keeps the earlier
                // entry on ties, and repeats of one emote are interleaved with other emotes by
                // position.
                int lowestPos = 10000;
                int lowestIndex = 0;
                int numEmotes = fullEmotes.size();
                for(int i = 0; i < numEmotes; i++) {
                    for(int j = 0; j < fullEmotes.size(); j++){
                        int curStart = fullEmotes.get(j).startPos;
                        if (curStart < lowestPos){
                            lowestIndex = j;
                            lowestPos = curStart;
                        }
                    }
                    sortedEmotes.add(fullEmotes.get(lowestIndex));
                    fullEmotes.remove(lowestIndex);
                    lowestPos = 10000;
                    lowestIndex = 0;
                }
                
                int emoteCount = 0;
                int textStart = 0;
                // Loop through all emotes
                while(emoteCount < sortedEmotes.size()){
                    // textStart marks the first char not yet emitted; after each emote it moves
                    // one past the emote's inclusive endPos.
                    EmoteObj curEmote = sortedEmotes.get(emoteCount);
                    // Determine the emote name for unique IDs
                    String name = msg.substring(curEmote.startPos, curEmote.endPos + 1);
                    // Keep track of emote
                    ImageTextComponent curEmoji = new ImageTextComponent(name, curEmote.id, emoteManager);
                    // When an emote starts right at textStart there is no gap text, so only the
                    // image is added.
                    if (curEmote.startPos > textStart) {
                        // Keep track of text for message construction
                        Component beginMsg = MutableComponent.m_237204_(ComponentContents.f_237124_)
                            .m_130946_(msg.substring(textStart, curEmote.startPos))
                            .m_130940_(ChatFormatting.GRAY);
                        twitchMsg.add(beginMsg);
                        twitchMsg.add(curEmoji);
                    } else {
                        twitchMsg.add(curEmoji);
                    }
                    // reached end so add any text after emote
                    if (emoteCount + 1 == sortedEmotes.size() && curEmote.endPos + 1 < msg.length()){
                        Component endMsg = MutableComponent.m_237204_(ComponentContents.f_237124_)
                            .m_130946_(msg.substring(curEmote.endPos + 1))
                            .m_130940_(ChatFormatting.GRAY);
                        twitchMsg.add(endMsg);
                    }
                    emoteCount++;
                    textStart = (curEmote.endPos + 1);
                }
            }
            // no emotes, just print entire message in gray
            else {
                twitchMsg.add(MutableComponent.m_237204_(ComponentContents.f_237124_)
                    .m_130946_(msg)
					.m_130940_(ChatFormatting.GRAY)
					);
            }

            ConfigManager configManager = new ConfigManager();

            // Everything above runs even when chat display is off; this setting only decides
            // whether the built line is shown.
            if (configManager.getChatOn()){
                // display name
                String json = String.format("{\"text\":\"%s\",\"color\":\"%s\"}}", jsonEscape(tagMap.get("display-name")), jsonEscape(tagMap.get("color")));
                
                Component userComponent = Component.Serializer.m_130701_(json);
                MutableComponent chatMessage = MutableComponent.m_237204_(ComponentContents.f_237124_);

                // Line order: badges, colored name, colon separator, then the text and emote parts
                // in message order.
                for(int i = 0; i < userBadges.size(); i++) {
                    chatMessage.m_7220_(userBadges.get(i));
                }
                
                chatMessage.m_7220_(userComponent);
                chatMessage.m_7220_(MutableComponent.m_237204_(ComponentContents.f_237124_).m_130946_(": "));
				// append emotes or text to message component
                for(int i = 0; i < twitchMsg.size(); i++) {
                    chatMessage.m_7220_(twitchMsg.get(i));
                }

                player.m_213846_(chatMessage);
            }
        }
        // Handle PING sent from server
        else if (message.contains("PING")){
            String[] parts = message.split(" ");
            // Echoes the server's token back, so PING :x is answered with PONG :x.
            send(String.format("PONG %s", parts[1]));
        }

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    	// Close and error are only logged; nothing here reconnects the client.
    	TwitchIntegration.LOGGER.info("Inside onClose");
        TwitchIntegration.LOGGER.info(String.valueOf(code));
        TwitchIntegration.LOGGER.info(reason);
    }

    @Override
    public void onError(Exception ex) {
    	TwitchIntegration.LOGGER.info("Inside onError");
        TwitchIntegration.LOGGER.error(ex.toString());
    }



}
