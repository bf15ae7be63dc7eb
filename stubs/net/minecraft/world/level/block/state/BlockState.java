// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft 1.20.1): the one state of a stand-in block;
// its answers come from the block's flags.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    /**
     * Encodes a state as a bare block-id string, whereas Minecraft's state codec writes a compound
     * with Name and Properties.
     */
    public static final Codec<BlockState> f_61039_ = new Codec<>() {
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(id -> {
                Block block = Blocks.byId(id);
                return block == null ? DataResult.error("Unknown block: " + id) : DataResult.success(block.m_49966_());
            });
        }

        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            return DataResult.success(ops.createString(state.block.id()));
        }
    };
    private final Block block;
    private final FluidState fluid;

    public BlockState(Block block) {
        this.block = block;
        this.fluid = new FluidState(this);
    }

    public Block getBlock() {
        return block;
    }

    public boolean m_60795_() {
        return block == Blocks.AIR;
    }

    public FluidState m_60819_() {
        return block == Blocks.WATER ? fluid : FluidState.EMPTY;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return tag.contains(block);
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return block.mapColor();
    }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return block.solid();
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return block.solid();
    }

    public RenderShape m_60799_() {
        return m_60795_() || !m_60819_().m_76178_() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /**
     * A hash of its own; Minecraft derives a state's seed from the position with a different
     * formula, so seeds differ.
     */
    public long m_60726_(BlockPos pos) {
        return pos.m_123341_() * 73856093L ^ pos.m_123342_() * 19349663L ^ pos.m_123343_() * 83492791L;
    }

    public String toString() {
        return block.id();
    }
}
