// Stand-in for AbstractTexture (Minecraft 1.20.1): a GL texture object with its mip levels defined on the device.
package net.minecraft.client.renderer.texture;

import org.lwjgl.opengl.GL11;

public class AbstractTexture {
    private final int width, maxLevel;
    private int id;

    public AbstractTexture(int width, int maxLevel) {
        this.width = width;
        this.maxLevel = maxLevel;
    }

    public void m_117966_() {
        if (id == 0) {
            id = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.defineLevels(width, maxLevel);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    }
}
