// Stand-in for blaze3d's BufferBuilder (Minecraft 1.20.1): writes BLOCK-format vertices into MemoryUtil memory.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.lwjgl.system.MemoryUtil;

public class BufferBuilder implements VertexConsumer {
    private ByteBuffer buffer;
    private int vertices;
    private int nextElementByte;
    private VertexFormat format;
    private boolean building;
    private double x, y, z;
    private float u, v;
    private int color = -1, light, normal, defaultColor;
    private boolean defaultColorSet;

    public BufferBuilder(int capacity) {
        buffer = MemoryUtil.memAlloc(capacity * 6);
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.format = format;
        building = true;
        vertices = 0;
        nextElementByte = 0;
    }

    public boolean m_85732_() {
        return building;
    }

    public void m_85730_() {
        building = false;
        vertices = 0;
        nextElementByte = 0;
    }

    public RenderedBuffer m_231168_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(buffer.slice(0, nextElementByte).order(ByteOrder.nativeOrder()), vertices);
    }

    public RenderedBuffer m_231175_() {
        if (vertices > 0) return m_231168_();
        m_85730_();
        return null;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        color = (red & 255) | (green & 255) << 8 | (blue & 255) << 16 | (alpha & 255) << 24;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        light = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        normal = ((byte) (x * 127) & 255) | ((byte) (y * 127) & 255) << 8 | ((byte) (z * 127) & 255) << 16;
        return this;
    }

    @Override
    public void m_5752_() {
        if (!building) throw new IllegalStateException("Not building!");
        int size = format.m_86020_(), at = nextElementByte;
        if (buffer.capacity() < at + size)
            buffer = MemoryUtil.memRealloc(buffer, Math.max(at + size, buffer.capacity() * 2));
        // Writes the BLOCK layout at fixed offsets whatever format was begun, taking only the
        // stride from it; Minecraft's BufferBuilder writes the elements the format lists.
        buffer.putFloat(at, (float) x).putFloat(at + 4, (float) y).putFloat(at + 8, (float) z);
        buffer.putInt(at + 12, defaultColorSet ? defaultColor : color);
        buffer.putFloat(at + 16, u).putFloat(at + 20, v);
        buffer.putInt(at + 24, light).putInt(at + 28, normal);
        nextElementByte = at + size;
        vertices++;
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        m_6122_(red, green, blue, alpha);
        defaultColor = color;
        defaultColorSet = true;
    }

    @Override
    public void m_141991_() {
        defaultColorSet = false;
    }

    public static class RenderedBuffer {
        private final ByteBuffer data;
        private final int vertexCount;
        private boolean released;

        RenderedBuffer(ByteBuffer data, int vertexCount) {
            this.data = data;
            this.vertexCount = vertexCount;
        }

        public ByteBuffer m_231196_() {
            if (released) throw new IllegalStateException("buffer released");
            return data.duplicate().order(data.order());
        }

        public int vertexCount() {
            return vertexCount;
        }

        public void m_231200_() {
            released = true;
        }
    }
}
