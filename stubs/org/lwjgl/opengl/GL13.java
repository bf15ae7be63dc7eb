// Stand-in for LWJGL's GL13 (the OpenGL device): texture units.
package org.lwjgl.opengl;

public class GL13 {
    public static final int GL_TEXTURE0 = 0x84C0;
    public static final int GL_ACTIVE_TEXTURE = 0x84E0;

    public static void glActiveTexture(int unit) {
        GL11.activeTexture = unit;
    }
}
