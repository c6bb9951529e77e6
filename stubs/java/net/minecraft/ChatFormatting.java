// Stand-in for Minecraft's ChatFormatting: the colours and formats the mod uses.
package net.minecraft;

public enum ChatFormatting { AQUA, BLUE, GOLD, GRAY, RED, ITALIC, UNDERLINE }
