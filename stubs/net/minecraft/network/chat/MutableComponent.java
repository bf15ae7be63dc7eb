// Stand-in for Minecraft's MutableComponent (1.20.1): contents, appended siblings and a colour; renders plain text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting color;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /**
     * Only one format is kept here, and it replaces the last one even if it is BOLD; Minecraft's
     * withStyle merges each format into the style, so an earlier colour survives.
     */
    public MutableComponent m_130940_(ChatFormatting color) {
        this.color = color;
        return this;
    }

    public ChatFormatting color() {
        return color;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : translate());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    // The key's text from Language with the arguments put in as String.format does; components as their text.
    private String translate() {
        String pattern = Language.getInstance().get(key);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Message message ? message.getString() : args[i];
        }
        try {
            return String.format(pattern, values);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /**
     * Gives the plain text here; Minecraft's MutableComponent.toString gives a debug form of the
     * contents and siblings instead.
     */
    @Override
    public String toString() {
        return getString();
    }
}
