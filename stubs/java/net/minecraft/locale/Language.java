// Stand-in for Minecraft's Language: English, read from the mod's lang file.
package net.minecraft.locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Only the mod's English lang file loads, so the game's own keys come back unchanged, unlike
 * Minecraft.
 */
public class Language {
    private static final Language INSTANCE = new Language();
    private final JSONObject lang = new JSONObject(new JSONTokener(
            Language.class.getResourceAsStream("/assets/twitchintegration/lang/en_us.json")));

    public static Language m_128107_() {
        return INSTANCE;
    }

    public String m_6834_(String key) {
        return lang.optString(key, key);
    }

    public FormattedCharSequence m_5536_(Component component) {
        return component::render;
    }
}
