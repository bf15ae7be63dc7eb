// Stand-in for blaze3d's GlStateManager (Minecraft 1.20.1): thin calls into the GL11/GL13 device stand-in.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public class GlStateManager {
    public static int _getActiveTexture() {
        return GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    }

    public static void _activeTexture(int unit) {
        GL13.glActiveTexture(unit);
    }

    public static void _texParameter(int target, int name, int value) {
        GL11.glTexParameteri(target, name, value);
    }
}
