// Stand-in for Minecraft's ChatFormatting (1.20.1): the text colours in use.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    GREEN,
    GOLD,
    RED
}
