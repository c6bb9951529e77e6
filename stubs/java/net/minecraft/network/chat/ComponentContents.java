// Stand-in for Minecraft's ComponentContents: what a component shows before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents f_237124_ = () -> "";

    String text();
}
