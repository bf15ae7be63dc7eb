// Stand-in for Minecraft's Screen (Minecraft 1.20.1): keeps widgets in order, routes clicks, keys
// and typing to them (hit test, focus) and draws them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class Screen {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    private static boolean shiftDown;

    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<AbstractWidget> children = new ArrayList<>();
    private EditBox focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /**
     * Returns the flag set through setShiftDown; the real Screen polls the window for either shift
     * key.
     */
    public static boolean m_96638_() {
        return shiftDown;
    }

    public static void setShiftDown(boolean down) {
        shiftDown = down;
    }

    public Component getTitle() {
        return f_96539_;
    }

    public void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        children.clear();
        focused = null;
        m_7856_();
    }

    protected void m_7856_() {
    }

    public List<Object> widgets() {
        return Collections.unmodifiableList(children);
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    public void m_86600_() {
        for (AbstractWidget widget : children) {
            if (widget instanceof EditBox box) {
                box.tick();
            }
        }
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : children) {
            if (!widget.m_5953_(mouseX, mouseY)) {
                continue;
            }
            if (widget instanceof EditBox box) {
                setFocused(box);
                return true;
            }
            if (widget instanceof Button pressed && button == 0) {
                setFocused(null);
                pressed.onPress();
                return true;
            }
            // Stops at the first widget under the pointer even when that widget takes no click;
            // the real Screen offers the click to each child in turn until one handles it.
            return false;
        }
        setFocused(null);
        return false;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean keyPressed(int key) {
        if (key == KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        if (key == KEY_TAB) {
            focusNext();
            return true;
        }
        return focused != null && focused.keyPressed(key);
    }

    public boolean charTyped(char c) {
        return focused != null && focused.charTyped(c);
    }

    /**
     * Cycles forward through enabled, visible edit boxes only and ignores shift; the real Screen
     * moves focus over every focusable widget, and backwards with shift.
     */
    private void focusNext() {
        List<EditBox> boxes = new ArrayList<>();
        for (AbstractWidget widget : children) {
            if (widget instanceof EditBox box && box.f_93623_ && box.visible) {
                boxes.add(box);
            }
        }
        setFocused(boxes.isEmpty() ? null : boxes.get((boxes.indexOf(focused) + 1) % boxes.size()));
    }

    private void setFocused(EditBox box) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = box;
        if (box != null) {
            box.setFocused(true);
        }
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children) {
            if (widget.visible) {
                widget.render(graphics, f_96547_, mouseX, mouseY);
            }
        }
    }

    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF101010);
    }

    public void m_7379_() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    public boolean m_7043_() {
        return true;
    }
}
