// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection (Minecraft 1.20.1): a 16x16x16 block cube of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;

    public LevelChunkSection(PalettedContainer<BlockState> states) {
        this.states = states;
    }

    public LevelChunkSection() {
        this(new PalettedContainer<>(Blocks.AIR.m_49966_(), PalettedContainer.Strategy.f_188137_));
    }

    public BlockState m_62982_(int x, int y, int z) {
        return states.m_63087_(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return states.set(x, y, z, state);
    }

    /**
     * Scans every cell, where Minecraft keeps a count of non-air blocks; there is also no biome
     * container.
     */
    public boolean isEmpty() {
        return states.isOnly(Blocks.AIR.m_49966_());
    }

    public PalettedContainer<BlockState> states() {
        return states;
    }
}
