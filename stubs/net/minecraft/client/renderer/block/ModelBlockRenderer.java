// Stand-in for ModelBlockRenderer (Minecraft 1.20.1): emits a model's quads at the pose, skipping faces
// against solid neighbours when culling, shaded per side by the level.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;

public class ModelBlockRenderer {
    public void m_234379_(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose,
                          VertexConsumer consumer, boolean cull, RandomSource random, long seed, int overlay) {
        // Lights every vertex at full brightness and shades only by side; the real renderer reads
        // light from the level, uses ambient occlusion when the model asks for it, and culls by
        // neighbour face shapes.
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (Direction side : Direction.values()) {
            if (cull && level.m_8055_(pos.m_121945_(side)).getBlock().solid()) continue;
            random.m_188584_(seed);
            float shade = level.m_7717_(side, true);
            for (BakedQuad quad : model.m_213637_(state, side, random)) emit(quad, matrix, consumer, shade, overlay);
        }
        random.m_188584_(seed);
        for (BakedQuad quad : model.m_213637_(state, null, random)) emit(quad, matrix, consumer, 1.0f, overlay);
    }

    private static void emit(BakedQuad quad, Matrix4f matrix, VertexConsumer consumer, float shade, int overlay) {
        int[] v = quad.vertices();
        Direction side = quad.direction();
        for (int i = 0; i < v.length; i += 8) {
            int color = v[i + 3];
            consumer.m_252986_(matrix, Float.intBitsToFloat(v[i]), Float.intBitsToFloat(v[i + 1]),
                            Float.intBitsToFloat(v[i + 2]))
                    .m_6122_((int) ((color & 255) * shade), (int) ((color >> 8 & 255) * shade),
                            (int) ((color >> 16 & 255) * shade), color >>> 24)
                    .m_7421_(Float.intBitsToFloat(v[i + 4]), Float.intBitsToFloat(v[i + 5]))
                    .m_7122_(overlay & 0xFFFF, overlay >>> 16)
                    .m_85969_(0xF000F0)
                    .m_5601_(side.m_122429_(), side.m_122430_(), side.m_122431_())
                    .m_5752_();
        }
    }

    public static void m_111077_() {
    }
}
