// Stand-in for EntityRenderer (Minecraft 1.20.1): draws an entity into the buffers; boxes are its building block.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import org.joml.Matrix4f;

public abstract class EntityRenderer<T extends Entity> {
    /**
     * Abstract and without yaw or partial-tick arguments; the real render takes both and by
     * default draws the name tag.
     */
    public abstract void render(T entity, PoseStack pose, MultiBufferSource buffers, int light);

    protected static void box(VertexConsumer consumer, PoseStack pose, float[] min, float[] max, int light) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        float[][] square = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                for (int i = 0; i < 4; i++) {
                    float[] c = square[sign > 0 ? 3 - i : i], p = new float[3];
                    p[axis] = sign > 0 ? max[axis] : min[axis];
                    p[(axis + 1) % 3] = c[0] > 0 ? max[(axis + 1) % 3] : min[(axis + 1) % 3];
                    p[(axis + 2) % 3] = c[1] > 0 ? max[(axis + 2) % 3] : min[(axis + 2) % 3];
                    consumer.m_252986_(matrix, p[0], p[1], p[2]).m_6122_(255, 255, 255, 255)
                            .m_7421_(c[0], c[1]).m_85969_(light).m_5752_();
                }
            }
        }
    }
}
