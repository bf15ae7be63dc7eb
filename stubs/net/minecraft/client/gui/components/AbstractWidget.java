// Stand-in for Minecraft's AbstractWidget (Minecraft 1.20.1): a rectangle with a message, active and
// visible flags, hit testing and drawing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /**
     * Position is final here, whereas Minecraft's AbstractWidget keeps x and y mutable through
     * setX and setY.
     */
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    protected Component message;
    public boolean f_93623_ = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public abstract void render(GuiGraphics graphics, Font font, int mouseX, int mouseY);

    protected abstract String text();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + x + "," + y + " " + width + "x" + height + " \"" + text() + "\""
            + (f_93623_ ? "" : " inactive") + (visible ? "" : " hidden");
    }
}
