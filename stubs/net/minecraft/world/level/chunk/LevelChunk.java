// Stand-in for net.minecraft.world.level.chunk.LevelChunk (Minecraft 1.20.1): a loaded 16x384x16 column (y -64..319) of
// 24 sections, saved as {"xPos", "zPos", "sections": [{"Y", "block_states"}]}.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import com.mojang.serialization.Codec;

public class LevelChunk implements LevelHeightAccessor {
    private static final Codec<PalettedContainer<BlockState>> CODEC = PalettedContainer.m_238371_(
            Block.f_49791_, BlockState.f_61039_, PalettedContainer.Strategy.f_188137_, Blocks.AIR.m_49966_());
    private final Level level;
    private final int chunkX;
    private final int chunkZ;
    private final LevelChunkSection[] sections = new LevelChunkSection[24];
    private volatile boolean modified;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    /**
     * Every chunk is fixed to -64..319 here, whereas Minecraft takes the height range from the
     * level's dimension.
     */
    public int m_141937_() {
        return -64;
    }

    public int m_141928_() {
        return 384;
    }

    public Level m_62953_() {
        return level;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public LevelChunkSection m_183278_(int index) {
        return sections[index];
    }

    public BlockState getBlockState(int x, int y, int z) {
        if (m_151562_(y)) {
            return Blocks.AIR.m_49966_();
        }
        return sections[m_151564_(y)].m_62982_(x & 15, y & 15, z & 15);
    }

    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.m_123342_();
        if (m_151562_(y)) {
            return null;
        }
        BlockState old = sections[m_151564_(y)].setBlockState(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15, state);
        if (old == state) {
            return null;
        }
        modified = true;
        return old;
    }

    public boolean isModified() {
        return modified;
    }

    public void markSaved() {
        modified = false;
    }

    /**
     * Only block states are written, with none of the DataVersion, status, biomes, heightmaps or
     * light that a Minecraft chunk save carries.
     */
    public CompoundTag saveToTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("xPos", chunkX);
        tag.m_128405_("zPos", chunkZ);
        ListTag list = new ListTag();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].isEmpty()) {
                continue;
            }
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) ((m_141937_() >> 4) + i));
            section.m_128365_("block_states", CODEC.encodeStart(NbtOps.f_128958_, sections[i].states()).result()
                    .orElseThrow());
            list.add(section);
        }
        tag.m_128365_("sections", list);
        return tag;
    }

    public static LevelChunk loadFromTag(Level level, CompoundTag tag) {
        LevelChunk chunk = new LevelChunk(level, tag.m_128451_("xPos"), tag.m_128451_("zPos"));
        ListTag list = tag.m_128437_("sections", Tag.COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag section = list.m_128728_(i);
            int index = section.m_128445_("Y") - (chunk.m_141937_() >> 4);
            PalettedContainer<BlockState> states = CODEC.parse(NbtOps.f_128958_, section.m_128469_("block_states"))
                    .result().orElseThrow(() -> new IllegalStateException("bad section " + index + " in chunk "
                            + chunk.chunkX + ", " + chunk.chunkZ));
            chunk.sections[index] = new LevelChunkSection(states);
        }
        return chunk;
    }
}
