// Stand-in for MultiBufferSource (Minecraft 1.20.1): hands out a vertex consumer per render type; the
// BufferSource counts the vertices written to each type and drawn at the end of a batch.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Integer> pending = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Discards every attribute and only counts finished vertices; the real consumer writes
            // them into a buffer that is drawn when the batch ends.
            return new VertexConsumer() {
                public VertexConsumer m_5483_(double x, double y, double z) { return this; }
                public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
                public VertexConsumer m_7421_(float u, float v) { return this; }
                public VertexConsumer m_7122_(int u, int v) { return this; }
                public VertexConsumer m_7120_(int u, int v) { return this; }
                public VertexConsumer m_5601_(float x, float y, float z) { return this; }
                public void m_5752_() { pending.merge(type, 1, Integer::sum); }
                public void m_7404_(int r, int g, int b, int a) { }
                public void m_141991_() { }
            };
        }

        public void m_109911_() {
            pending.forEach((type, count) -> drawn.merge(type, count, Integer::sum));
            pending.clear();
        }

        public Map<RenderType, Integer> vertexCounts() {
            m_109911_();
            return new LinkedHashMap<>(drawn);
        }
    }
}
