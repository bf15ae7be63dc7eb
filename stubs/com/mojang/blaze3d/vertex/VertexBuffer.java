// Stand-in for blaze3d's VertexBuffer (Minecraft 1.20.1): keeps the uploaded vertex count and counts drawn vertices per layer.
package com.mojang.blaze3d.vertex;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private static final Map<RenderType, Integer> DRAWN = new LinkedHashMap<>();
    private static VertexBuffer bound;
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
    }

    public void m_85921_() {
        bound = this;
    }

    public static void m_85931_() {
        bound = null;
    }

    public void m_231221_(BufferBuilder.RenderedBuffer rendered) {
        check();
        vertexCount = rendered.vertexCount();
        rendered.m_231200_();
    }

    /**
     * Draws nothing and ignores its arguments: it adds the uploaded count to the active layer's
     * tally, where Minecraft's VertexBuffer issues a GL draw.
     */
    public void m_253207_(Matrix4f model, Matrix4f projection, ShaderInstance shader) {
        check();
        RenderType layer = RenderType.active();
        if (layer != null) DRAWN.merge(layer, vertexCount, Integer::sum);
    }

    private void check() {
        if (closed) throw new IllegalStateException("vertex buffer closed");
        if (bound != this) throw new IllegalStateException("vertex buffer not bound");
    }

    public static Map<RenderType, Integer> drawnVertices() {
        return new LinkedHashMap<>(DRAWN);
    }

    public static void clearDrawnVertices() {
        DRAWN.clear();
    }

    @Override
    public void close() {
        closed = true;
    }

    public enum Usage { STATIC }
}
