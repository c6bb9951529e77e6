// Stand-in for Minecraft's Style: a font, formats and the URL a click opens.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public record Style(ResourceLocation font, Set<ChatFormatting> formats, String clickUrl) {
    public static final Style f_131099_ = new Style(null, Set.of(), null);

    public Style m_131150_(ResourceLocation font) {
        return new Style(font, formats, clickUrl);
    }

    /**
     * Each format is added to the set, so a second color sits beside the first and RESET is just
     * another entry. In Minecraft, a color replaces the previous one and RESET gives the empty
     * style.
     */
    public Style m_131157_(ChatFormatting format) {
        Set<ChatFormatting> more = EnumSet.of(format);
        more.addAll(formats);
        return new Style(font, Set.copyOf(more), clickUrl);
    }

    public boolean m_131179_() {
        return equals(f_131099_);
    }
}
