// Stand-in for blaze3d's VertexFormat (Minecraft 1.20.1): a vertex layout, known here by its size in bytes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int m_86020_() {
        return vertexSize;
    }

    public enum Mode { QUADS }
}
