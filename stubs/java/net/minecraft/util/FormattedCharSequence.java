// Stand-in for Minecraft's FormattedCharSequence: text laid out for the renderer, here only its characters.
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = () -> "";

    String text();
}
