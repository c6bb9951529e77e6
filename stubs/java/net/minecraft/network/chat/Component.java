// Stand-in for Minecraft's chat Component: the four methods a component implements, literal text, the JSON reader,
// and render(), the text this stand-in shows on the console.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

import org.json.JSONObject;
import org.json.JSONTokener;

public interface Component {
    Style m_7383_();

    ComponentContents m_214077_();

    List<Component> m_7360_();

    FormattedCharSequence m_7532_();

    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(() -> text);
    }

    /** Translations resolved, a link's URL after its text, control and glyph characters as \\uXXXX. */
    default String render() {
        return render(this, false);
    }

    private static String render(Component component, boolean glyph) {
        Style style = component.m_7383_();
        glyph |= style.font() != null;
        StringBuilder text = new StringBuilder();
        for (char ch : component.m_214077_().text().toCharArray()) {
            text.append(glyph || Character.isISOControl(ch) ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        }
        if (style.clickUrl() != null) {
            text.append(" <").append(style.clickUrl()).append('>');
        }
        for (Component sibling : component.m_7360_()) {
            text.append(render(sibling, glyph));
        }
        return text.toString();
    }

    class Serializer {
        /** Reads the first JSON object of the text, as the game's lenient reader does. */
        public static MutableComponent m_130701_(String json) {
            JSONObject obj = new JSONObject(new JSONTokener(json));
            MutableComponent component = m_237113_(obj.optString("text"));
            JSONObject click = obj.optJSONObject("clickEvent");
            if (click != null && "open_url".equals(click.optString("action"))) {
                component.style = new Style(null, Style.f_131099_.formats(), click.getString("value"));
            }
            return component;
        }
    }
}
