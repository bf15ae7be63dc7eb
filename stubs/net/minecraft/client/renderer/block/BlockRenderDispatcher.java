// Stand-in for BlockRenderDispatcher (Minecraft 1.20.1): a unit cube model for every MODEL-shaped block
// and a flat top quad for fluids.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class BlockRenderDispatcher {
    private static final float FLUID_SURFACE = 8.0f / 9.0f;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    private final Map<BlockState, BakedModel> models = new ConcurrentHashMap<>();

    public BakedModel m_110910_(BlockState state) {
        return models.computeIfAbsent(state, key -> new Model(key.m_60799_() == RenderShape.MODEL));
    }

    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }

    public void m_234363_(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState state,
                          FluidState fluid) {
        // Draws a single top quad at a fixed height, coloured by map colour, and nothing when
        // fluid lies above; the real renderer draws every exposed face, sets the height from the
        // fluid level and uses the fluid's textures and tint.
        if (!level.m_6425_(pos.m_121945_(Direction.UP)).m_76178_()) return;
        int rgb = fluid.m_76188_().getBlock().mapColor().col;
        float x = pos.m_123341_() & 15, y = (pos.m_123342_() & 15) + FLUID_SURFACE, z = pos.m_123343_() & 15;
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (float[] c : corners)
            consumer.m_5483_(x + c[0], y, z + c[1]).m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 180)
                    .m_7421_(c[0], c[1]).m_7120_(240, 240).m_5601_(0, 1, 0).m_5752_();
    }

    private static final class Model implements BakedModel {
        private final Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);

        Model(boolean cube) {
            for (Direction side : Direction.values()) faces.put(side, cube ? List.of(face(side)) : List.of());
        }

        private static BakedQuad face(Direction side) {
            int[] step = {side.m_122429_(), side.m_122430_(), side.m_122431_()};
            int axis = step[0] != 0 ? 0 : step[1] != 0 ? 1 : 2, sign = step[axis];
            float[][] square = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
            List<Integer> data = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                float[] c = square[sign > 0 ? 3 - i : i];
                float[] p = new float[3];
                p[axis] = sign > 0 ? 1 : 0;
                p[(axis + 1) % 3] = c[0];
                p[(axis + 2) % 3] = c[1];
                int normal = (step[0] * 127 & 255) | (step[1] * 127 & 255) << 8 | (step[2] * 127 & 255) << 16;
                for (float f : new float[] {p[0], p[1], p[2]}) data.add(Float.floatToIntBits(f));
                data.add(-1);
                data.add(Float.floatToIntBits(c[0]));
                data.add(Float.floatToIntBits(c[1]));
                data.add(0);
                data.add(normal);
            }
            return new BakedQuad(data.stream().mapToInt(Integer::intValue).toArray(), side);
        }

        @Override
        public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return side == null ? List.of() : faces.get(side);
        }

        /**
         * These throw on any call, where a real baked model returns an answer.
         */
        @Override public boolean m_7541_() { throw new UnsupportedOperationException("stand-in"); }
        @Override public boolean m_7539_() { throw new UnsupportedOperationException("stand-in"); }
        @Override public boolean m_7547_() { throw new UnsupportedOperationException("stand-in"); }
        @Override public boolean m_7521_() { throw new UnsupportedOperationException("stand-in"); }
        @Override public TextureAtlasSprite m_6160_() { throw new UnsupportedOperationException("stand-in"); }
        @Override public ItemTransforms m_7442_() { throw new UnsupportedOperationException("stand-in"); }
        @Override public ItemOverrides m_7343_() { throw new UnsupportedOperationException("stand-in"); }
    }
}
