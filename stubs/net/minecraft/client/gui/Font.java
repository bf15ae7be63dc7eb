// Stand-in for Minecraft's Font (Minecraft 1.20.1): measures text as 6 pixels per character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int m_92852_(FormattedText text) {
        return width(text.getString());
    }

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }
}
