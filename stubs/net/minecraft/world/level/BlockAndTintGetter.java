// Stand-in for net.minecraft.world.level.BlockAndTintGetter (Minecraft 1.20.1): a BlockGetter that also answers shade, light and tint.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float m_7717_(Direction direction, boolean shade);

    LevelLightEngine m_5518_();

    int m_6171_(BlockPos pos, ColorResolver resolver);

    /**
     * These three defaults throw here, whereas Minecraft computes them from the light engine.
     */
    default int m_45517_(LightLayer layer, BlockPos pos) {
        throw new UnsupportedOperationException("stand-in");
    }

    default int m_45524_(BlockPos pos, int skyDarken) {
        throw new UnsupportedOperationException("stand-in");
    }

    default boolean m_45527_(BlockPos pos) {
        throw new UnsupportedOperationException("stand-in");
    }
}
