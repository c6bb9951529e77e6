package ca.valnotia.twitchintegration.chat;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmoteManager extends ImageManager {
    public EmoteManager() {
        super("emojiset.json", "emoteMap.json");
    }

    // Empties the emote font and map so that each emote is fetched again
    public void resetEmotes() {
        save(fontFile, new JSONObject().put("providers", new JSONArray()));
        resetMap();
    }
}
