// Stand-in for LWJGL's GL12 (the OpenGL device): the mip level range parameters.
package org.lwjgl.opengl;

public class GL12 {
    public static final int GL_TEXTURE_BASE_LEVEL = 0x813C;
    public static final int GL_TEXTURE_MAX_LEVEL = 0x813D;
}
