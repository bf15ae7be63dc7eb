// Stand-in for blaze3d's Window (Minecraft 1.20.1): framebuffer size and the GUI-scaled size derived from it.
package com.mojang.blaze3d.platform;

public class Window {
    private int width, height;

    public Window(int width, int height) {
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Always the automatic scale; Minecraft's Window keeps the scale given to setGuiScale.
     */
    public int guiScale() {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int m_85442_() {
        return height;
    }

    public int m_85445_() {
        return (width + guiScale() - 1) / guiScale();
    }

    public int m_85446_() {
        return (height + guiScale() - 1) / guiScale();
    }
}
