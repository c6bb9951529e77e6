package ca.valnotia.twitchintegration.chat;

import ca.valnotia.twitchintegration.TwitchIntegration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

// Map from an image's name to its glyph in a font of the emote resource pack, kept in a file under config/
public class ImageManager {
    protected static final String FONT_DIR = "resourcepacks/emotePack1.20/assets/twitchintegration/font/";
    protected final File fontFile;
    private final File mapFile;

    protected ImageManager(String fontName, String mapName) {
        this.fontFile = new File(FONT_DIR + fontName);
        this.mapFile = new File("config/" + mapName);
    }

    // Keeps letters, digits, '_', '-' and '.', any other character becomes '_' and its hex code
    public String formatName(String name) {
        StringBuilder safeName = new StringBuilder();
        for (char ch : name.toCharArray()) {
            if ((ch < 128 && Character.isLetterOrDigit(ch)) || ch == '_' || ch == '-' || ch == '.') {
                safeName.append(ch);
            } else {
                safeName.append('_').append(Integer.toHexString(ch));
            }
        }
        return safeName.toString();
    }

    // The literal "" when the name is not in the map
    public String getChar(String name) {
        JSONObject map = read(mapFile);
        return map.has(name) ? map.getString(name) : "";
    }

    public void updateMap(String name, String glyph) {
        JSONObject map = read(mapFile);
        map.put(name, glyph);
        save(mapFile, map);
    }

    // Rebuilds the map from the font file, each twitchintegration:font/<name>.png to its first char
    public void resetMap() {
        JSONObject map = new JSONObject();
        JSONArray providers = read(fontFile).getJSONArray("providers");
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.getJSONObject(i);
            String file = provider.getString("file");
            map.put(file.substring(file.indexOf("font/") + 5, file.length() - 4), provider.getJSONArray("chars").getString(0));
        }
        save(mapFile, map);
    }

    protected static synchronized JSONObject read(File file) {
        try {
            return file.exists() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("Failed to load {}", file);
            TwitchIntegration.LOGGER.error(e.toString());
            return new JSONObject();
        }
    }

    protected static synchronized void save(File file, JSONObject json) {
        try {
            Files.writeString(file.toPath(), json.toString());
        } catch (IOException e) {
            TwitchIntegration.LOGGER.info("Failed to save {}", file);
            TwitchIntegration.LOGGER.error(e.toString());
        }
    }
}
