// Stand-in for Minecraft's MutableComponent: contents, a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

/**
 * Contents, a style and siblings with no setStyle, unlike Minecraft's class; Component's JSON
 * reader writes the style field directly instead.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    Style style = Style.f_131099_;

    private MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public static MutableComponent m_237204_(ComponentContents contents) {
        return new MutableComponent(contents);
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.m_131157_(format);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Style m_7383_() {
        return style;
    }

    public ComponentContents m_214077_() {
        return contents;
    }

    public List<Component> m_7360_() {
        return siblings;
    }

    public FormattedCharSequence m_7532_() {
        return Language.m_128107_().m_5536_(this);
    }
}
