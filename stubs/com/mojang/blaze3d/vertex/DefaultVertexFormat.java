// Stand-in for blaze3d's DefaultVertexFormat (Minecraft 1.20.1): BLOCK = position 3 floats, colour 4 bytes,
// uv 2 floats, light 2 shorts, normal 3 bytes + 1 pad.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85811_ = new VertexFormat(12 + 4 + 8 + 4 + 4);
}
