// Stand-in for Minecraft's player: a UUID, and the chat it is shown.
package net.minecraft.client.player;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final UUID uuid;
    private final Consumer<Component> chat;

    public LocalPlayer(UUID uuid, Consumer<Component> chat) {
        this.uuid = uuid;
        this.chat = chat;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_213846_(Component message) {
        chat.accept(message);
    }
}
