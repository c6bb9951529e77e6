/*
 * Builds a chat component that shows an image through a custom font, falling back to the plain
 * label in italics when no image can be used. The constructor picks a path by the manager's
 * runtime class name. Emotes look up a stored char and, if it is empty, read the font JSON,
 * download the image, save it as a PNG, add a bitmap provider with the next char code, rewrite the
 * JSON and record the mapping. Badges only look up a char built from the name and id. The chosen
 * char or label goes into text and is also appended as a literal sibling, while content stays the
 * initial contents. Equality, hashing and printing therefore depend on style and siblings, and the
 * rendered sequence is cached per language.
 */
package ca.valnotia.twitchintegration.chat;

import ca.valnotia.twitchintegration.TwitchIntegration;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.imageio.ImageIO;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageTextComponent implements Component {
    /**
     * Formatted name, kept as the fallback text shown in italics when no image char can be
     * produced.
     */
    private final String imgLabel;
    /**
     * Char or label this component displays, exposed through getText.
     */
    private String text;

    /**
     * Format string whose single %s is filled with the emote id to form the download location.
     */
    private String template = "https://static-cdn.jtvnw.net/emoticons/v2/%s/static/light/1.0";
    ImageManager imageManager;
    private Style style;
    private ComponentContents content;
    private final List<Component> siblings;
    /**
     * Cached rendered sequence, rebuilt in m_7532_ whenever the active language instance changes.
     */
    private FormattedCharSequence ordered = FormattedCharSequence.f_13691_;
    /**
     * Language the cache was built for; it starts null, so the first m_7532_ call always builds.
     */
    private Language language;

    public ImageTextComponent(String name, String id, ImageManager imageManager) {
        // The formatted name is both the fallback label and, lowercased, the lookup key for chars.
        name = imageManager.formatName(name); // TODO: Still necessary?
        this.imgLabel = name;
        this.text = "";
        this.imageManager = imageManager;
        this.content = ComponentContents.f_237124_;
        this.siblings = new ArrayList<>();
        this.style = Style.f_131099_;

        
        TwitchIntegration.LOGGER.debug(imageManager.getClass().getName());
        TwitchIntegration.LOGGER.debug(name);
        TwitchIntegration.LOGGER.debug(name.toLowerCase());


        // Dispatch compares the fully qualified class name, so any other manager class, subclasses
        // included, falls to default and gets no text or siblings.
        switch(this.imageManager.getClass().getName()) {
            case "ca.valnotia.twitchintegration.chat.EmoteManager":

                ResourceLocation emojiFont = new ResourceLocation("twitchintegration","emojiset");
                // Derives the emoji-font style from the current style via m_131150_ with the
                // emojiset location.
                this.setStyle(this.m_7383_().m_131150_(emojiFont));
                
                // Paths resolve against the process working directory.
                final String basePath = new File("").getAbsolutePath();
                final String filePath = basePath.concat("/resourcepacks/emotePack1.20/assets/twitchintegration/font/emojiset.json");
                String emoteChar = this.imageManager.getChar(name.toLowerCase());
                this.text = emoteChar;
                // The sibling is appended before the emptiness check, so an empty lookup still
                // adds an empty sibling ahead of any new char or fallback label.
                this.append(emoteChar);

                // If emoteChar is not blank, it was found in our map, so we are done
                if(this.text == "") {
                    // Else emote has not been found and we need to make a call to the twitch API and store to our emoteset
                    try (
                        FileInputStream file = new FileInputStream(filePath);
                        InputStreamReader fileReader = new InputStreamReader(file, StandardCharsets.UTF_8);
                    ) {
                        // Parsed with json_simple, then wrapped in org.json so the providers array
                        // can be extended and written back.
                        JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);
                        TwitchIntegration.LOGGER.debug("Successfully loaded file!");
                        JSONObject obj = new JSONObject(deserialize);
                        JSONArray providers = obj.getJSONArray("providers");
                        TwitchIntegration.LOGGER.debug("Get and save image from twitch, then update json file");

                        // The image file is named after the lowercased name, so names that differ
                        // only in case share one file.
                        String imgPath = basePath.concat(String.format("/resourcepacks/emotePack1.20/assets/twitchintegration/textures/font/%s.png", name.toLowerCase()));
                        try {
                            // If we exceed max file counter, default to italics
                            if(providers.length() + 1 <= Character.MAX_VALUE) {
                                File imgFile = new File(imgPath);
                                File fontDir = new File(basePath.concat("/resourcepacks/emotePack1.20/assets/twitchintegration/textures/font"));
                                // A name containing separators or ".." that resolves outside the
                                // font directory is rejected here, and the italic fallback below
                                // handles it.
                                if(!imgFile.getCanonicalFile().toPath().startsWith(fontDir.getCanonicalFile().toPath())) {
                                    throw new IOException("Invalid emote name: " + name);
                                }

                                // Downloads the emote with the id filled into the template;
                                // network or decode failures throw IOException and end in the
                                // italic fallback.
                                BufferedImage img = ImageIO.read(new URL(String.format(this.template, id)));

                                ImageIO.write(img, "png", imgFile);
                                TwitchIntegration.LOGGER.debug("Successfully saved image");

                                JSONObject newEmoji = new JSONObject();
                                newEmoji.put("type", "bitmap");
                                newEmoji.put("file", String.format("%s:font/%s.png", "twitchintegration", name.toLowerCase()));
                                newEmoji.put("ascent", 7);
                                JSONArray newChars = new JSONArray();
                                // The new char code is the provider count plus one. For example,
                                // with 3 providers the new entry gets code 4, so each added
                                // provider takes the next code.
                                String newChar = Character.toString((char) (providers.length() + 1));
                                newChars.put(newChar);
                                newEmoji.put("chars", newChars);
                                providers.put(newEmoji);

                                JSONObject updatedJson = new JSONObject();
                                updatedJson.put("providers", providers);
                                
                                // The file is rewritten with only the providers key; other
                                // top-level keys read earlier are not written back.
                                try (
                                    FileOutputStream outputfile = new FileOutputStream(filePath);
                                    OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8);
                                ) {
                                    updatedJson.write(fileWriter);
                                    TwitchIntegration.LOGGER.debug("Saved file");
                                }

                                this.text = newChar;
                                this.append(newChar);
                                // Recording the char in the manager lets later components with the
                                // same name skip the download and JSON rewrite.
                                this.imageManager.updateMap(name.toLowerCase(), newChar);

                            } else {
                                // Reached when the provider count plus one exceeds 65535, the
                                // largest char value.
                                TwitchIntegration.LOGGER.info("Ran out of hex counters for UTF-8, need to create multi-file solution");

                                // Default to italics for now, new method needs to handle additional files
                                this.setStyle(Style.f_131099_.m_131157_(ChatFormatting.ITALIC));
                                // This branch sets text but appends no sibling, unlike the
                                // IOException fallback below.
                                this.text = imgLabel;
                            }
                            
                        } catch (IOException e) {
                            // Catches rejected paths, download failures, image writes and JSON
                            // writes alike.
                            TwitchIntegration.LOGGER.info("Failed to save image");
                            TwitchIntegration.LOGGER.error(e.toString());
                            this.setStyle(Style.f_131099_.m_131157_(ChatFormatting.ITALIC));
                            this.text = imgLabel;
                            this.append(imgLabel);
                        }
                    } catch (FileNotFoundException e) {
                        // When the JSON cannot be opened, text keeps the empty lookup result and
                        // the style keeps the emoji font.
                        TwitchIntegration.LOGGER.info("Failed to load json file");
                        TwitchIntegration.LOGGER.error(e.toString());
                        e.printStackTrace();
                    } catch (IOException e) {
                        TwitchIntegration.LOGGER.info("Failed to load json file");
                        TwitchIntegration.LOGGER.error(e.toString());
                        e.printStackTrace();
                    } catch (JsonException e) {
                        TwitchIntegration.LOGGER.info("Failed, JsonException");
                        TwitchIntegration.LOGGER.error(e.toString());
                        e.printStackTrace();
                    }
                }

                break;
            case "ca.valnotia.twitchintegration.chat.BadgeManager":
                ResourceLocation badgeFont = new ResourceLocation("twitchintegration","badgeset");
                this.setStyle(this.m_7383_().m_131150_(badgeFont));
                
                // TODO: maybe use a set rather than map for efficiency
                name = String.format("b%s%s", name.toLowerCase().replace("_", ""), id);
                // Badges have no download path, so whatever getChar returns is shown as is.
                var badgeChar = this.imageManager.getChar(name);
                this.append(badgeChar);
                this.text = badgeChar;

                break;
            default:
                // This path leaves text empty and siblings empty, with the initial style.
                TwitchIntegration.LOGGER.info("Unhandled imageType provided: {}", this.imageManager.getClass().getName());
                break;
        }
    }

    /**
     * Wraps the string with Component.m_237113_ and adds it as a sibling.
     */
    public ImageTextComponent append(String text) {
        return this.append(Component.m_237113_(text));
    }

    /**
     * Mutates this instance and returns it for chaining rather than making a copy.
     */
    public ImageTextComponent append(Component component) {
        this.siblings.add(component);
        return this;
     }

    public String getText() {
        return this.text;
    }

    /**
     * text and imgLabel are ignored, so components with equal content, style and siblings are
     * equal; hashCode uses the same three fields.
     */
    public boolean equals(Object other) {
        if (this == other) {
          return true;
        } else if (!(other instanceof ImageTextComponent imageText)) {
          return false;
        } else {
          return this.content.equals(imageText.content) && this.style.equals(imageText.style) && this.siblings.equals(imageText.siblings);
        }
    }

    public int hashCode() {
        return Objects.hash(this.content, this.style, this.siblings);
    }

    private void setStyle(Style style) {
        this.style = style;
    }

    /**
     * Applies the updater to the current style and replaces it in place, returning this.
     */
    public ImageTextComponent styled(UnaryOperator<Style> styleUpdater) {
        this.setStyle(styleUpdater.apply(this.m_7383_()));
        return this;
    }

    /**
     * The output is the content, then a bracket holding the style when m_131179_ is false and the
     * siblings when any exist, separated by a comma when both appear.
     */
    public String toString() {
        StringBuilder stringbuilder = new StringBuilder(this.content.toString());
        boolean hasStyle = !this.style.m_131179_();
        boolean hasSiblings = !this.siblings.isEmpty();
        if (hasStyle || hasSiblings) {
           stringbuilder.append('[');
           if (hasStyle) {
              stringbuilder.append("style=");
              stringbuilder.append(this.style);
           }

           if (hasStyle && hasSiblings) {
              stringbuilder.append(", ");
           }

           if (hasSiblings) {
              stringbuilder.append("siblings=");
              stringbuilder.append(this.siblings);
           }

           stringbuilder.append(']');
        }

        return stringbuilder.toString();
    }

    public Style m_7383_() {
        return this.style;
     }

     public ComponentContents m_214077_() {
        return this.content;
     }
  
     /**
      * Returns the live list, so caller changes alter this component's siblings.
      */
     public List<Component> m_7360_() {
        return this.siblings;
     }

     public FormattedCharSequence m_7532_() {
        Language language = Language.m_128107_();
        // Compares language instances by reference, so only a different instance triggers a
        // rebuild.
        if (this.language != language) {
           this.ordered = language.m_5536_(this);
           this.language = language;
        }

        return this.ordered;
     }
}
