// Stand-in for Minecraft's InputConstants: the kind of a key.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /**
     * Only KEYSYM here; Minecraft's Type also has SCANCODE and MOUSE.
     */
    public enum Type { KEYSYM }
}
