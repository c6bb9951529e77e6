// Stand-in for Fabric's KeyBindingHelper: a key mapping is live once made, so registering hands it back.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    public static KeyMapping registerKeyBinding(KeyMapping keyBinding) {
        // Fabric also adds it to the game's keys; here it is only returned.
        return keyBinding;
    }
}
