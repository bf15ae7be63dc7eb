// Stand-in for Minecraft's EditBox (Minecraft 1.20.1): a one-line text field with a length limit,
// a filter, a responder and a hint; typing appends, backspace deletes the last character.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private Component hint;
    private boolean focused;
    private int ticks;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (filter.test(next)) {
            change(next);
        }
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            change(value.substring(0, maxLength));
        }
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void tick() {
        ticks++;
    }

    public boolean charTyped(char c) {
        if (!f_93623_ || !focused || c < ' ') {
            return false;
        }
        // Always appends at the end; the real EditBox keeps a cursor and inserts the character
        // there, replacing any selection.
        String next = value + c;
        if (next.length() <= maxLength && filter.test(next)) {
            change(next);
        }
        return true;
    }

    /**
     * Only backspace is handled, removing the last character; the real EditBox also handles
     * delete, arrow keys, home, end and clipboard shortcuts, all relative to its cursor.
     */
    public boolean keyPressed(int key) {
        if (!f_93623_ || !focused || key != Screen.KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty() && filter.test(value.substring(0, value.length() - 1))) {
            change(value.substring(0, value.length() - 1));
        }
        return true;
    }

    private void change(String next) {
        if (!next.equals(value)) {
            value = next;
            if (responder != null) {
                responder.accept(next);
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, Font ignored, int mouseX, int mouseY) {
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
        int textY = y + (height - 8) / 2;
        int fits = Math.max(0, (width - 8) / Font.CHAR_WIDTH);
        String shown = value.length() > fits ? value.substring(value.length() - fits) : value;
        if (!shown.isEmpty()) {
            graphics.m_280430_(font, Component.m_237113_(shown), x + 4, textY, f_93623_ ? 0xFFE0E0E0 : 0xFF707070);
        } else if (hint != null && !focused) {
            String h = hint.getString();
            graphics.m_280430_(font, Component.m_237113_(h.substring(0, Math.min(fits, h.length()))), x + 4, textY, 0xFF808080);
        }
        if (focused && ticks / 6 % 2 == 0) {
            int cursorX = x + 4 + font.width(shown);
            graphics.m_280509_(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected String text() {
        return value;
    }

    @Override
    public String toString() {
        return super.toString() + (focused ? " focused" : "") + (value.isEmpty() && hint != null ? " hint \"" + hint.getString() + "\"" : "");
    }
}
