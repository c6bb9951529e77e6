// Stand-in for Minecraft's TranslatableContents: a lang key and its %s arguments, shown in English.
package net.minecraft.network.chat.contents;

import java.util.Arrays;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, String fallback, Object[] args) implements ComponentContents {
    public String text() {
        // Ignores fallback, which Minecraft shows for a missing key.
        return String.format(Language.m_128107_().m_6834_(key),
                Arrays.stream(args).map(arg -> arg instanceof Component component ? component.render() : String.valueOf(arg)).toArray());
    }
}
