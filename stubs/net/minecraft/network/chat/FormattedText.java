// Stand-in for Minecraft's FormattedText (1.20.1): text a Font can measure and draw.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
