// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.20.1): the fluid in a block, or EMPTY.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);
    private final BlockState block;

    /**
     * Keeps only its block, not Minecraft's fluid type or amount.
     */
    public FluidState(BlockState block) {
        this.block = block;
    }

    public boolean m_76178_() {
        return block == null;
    }

    public BlockState m_76188_() {
        return block == null ? Blocks.AIR.m_49966_() : block;
    }
}
