/*
 * Reads block states for an area of chunks whether or not they are loaded. Loaded chunks are
 * wrapped directly, others are decoded from their saved NBT sections, and missing or unreadable
 * chunks become all-air views. Callers read an area into ChunkViews, can find a baseline Y from
 * them, and then serialize each chunk into a flat state-id array in Y, Z, X order, optionally
 * run-length encoded as (id, count) pairs.
 */
package com.garbemex.maps3d.map3d;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.slf4j.Logger;

public final class Map3DChunkReader {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The default state given here, from Blocks.f_50016_, is the same state every view returns for
     * absent data.
     */
    private static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.m_238371_(
            Block.f_49791_,
            BlockState.f_61039_,
            PalettedContainer.Strategy.f_188137_,
            Blocks.f_50016_.m_49966_());

    private Map3DChunkReader() {}

    /**
     * Chunks are listed with Z outer and X inner, so entry dz * chunksX + dx holds chunk
     * (minChunkX + dx, minChunkZ + dz).
     */
    public static List<ChunkView> readArea(ServerLevel level, int minChunkX, int minChunkZ, int chunksX, int chunksZ) {
        List<ChunkView> chunks = new ArrayList<>(chunksX * chunksZ);
        for (int dz = 0; dz < chunksZ; dz++) {
            for (int dx = 0; dx < chunksX; dx++) {
                chunks.add(read(level, minChunkX + dx, minChunkZ + dz));
            }
        }
        return chunks;
    }

    /**
     * Covers every chunk touched by the square; e.g. minBlockX -64 with sideBlocks 128 spans
     * blocks -64..63, which is chunks -4..3, eight across. An unaligned start such as 8 with 16
     * blocks touches chunks 0 and 1.
     */
    public static List<ChunkView> readBlockArea(ServerLevel level, int minBlockX, int minBlockZ, int sideBlocks) {
        int minChunkX = Math.floorDiv(minBlockX, 16);
        int minChunkZ = Math.floorDiv(minBlockZ, 16);
        int maxChunkX = Math.floorDiv(minBlockX + sideBlocks - 1, 16);
        int maxChunkZ = Math.floorDiv(minBlockZ + sideBlocks - 1, 16);
        return readArea(level, minChunkX, minChunkZ, maxChunkX - minChunkX + 1, maxChunkZ - minChunkZ + 1);
    }

    /**
     * A chunk returned by m_7131_ is used first. Otherwise the stored tag from f_8325_ is awaited
     * with join(), which blocks the calling thread. Any RuntimeException, including one from join,
     * becomes an empty view with a warning instead of failing the whole area.
     */
    static ChunkView read(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk live = level.m_7726_().m_7131_(chunkX, chunkZ);
        if (live != null) {
            return new LiveChunkView(chunkX, chunkZ, live);
        }

        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        try {
            Optional<CompoundTag> saved = level.m_7726_().f_8325_.m_223454_(pos).join();
            return saved
                    .map(tag -> decodeDiskChunk(chunkX, chunkZ, tag))
                    .orElseGet(() -> new EmptyChunkView(chunkX, chunkZ));
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not read 3D map chunk {} directly from region storage", pos, exception);
            return new EmptyChunkView(chunkX, chunkZ);
        }
    }

    /**
     * Sections without a block_states compound are skipped. A section that fails to decode is
     * logged and left out, though resultOrPartial still keeps a partially decoded container.
     * Absent sections read as the default state through DiskChunkView.
     */
    private static ChunkView decodeDiskChunk(int chunkX, int chunkZ, CompoundTag root) {
        Map<Integer, PalettedContainer<BlockState>> sections = new HashMap<>();
        // 10 is the NBT compound tag type
        ListTag sectionTags = root.m_128437_("sections", 10);
        for (int i = 0; i < sectionTags.size(); i++) {
            CompoundTag section = sectionTags.m_128728_(i);
            if (!section.m_128425_("block_states", 10)) {
                continue;
            }
            // The section's Y is a section index, which DiskChunkView recovers from a block Y with
            // floorDiv(y, 16).
            int y = section.m_128445_("Y");
            BLOCK_STATE_CODEC
                    .parse(NbtOps.f_128958_, section.m_128469_("block_states"))
                    .resultOrPartial(message -> LOGGER.warn(
                            "Could not decode block states for 3D map chunk [{}, {}] section {}: {}",
                            chunkX,
                            chunkZ,
                            y,
                            message))
                    .ifPresent(container -> sections.put(y, container));
        }
        return new DiskChunkView(chunkX, chunkZ, sections);
    }

    /** Returns the lowest of the per-column topmost non-air blocks in the area, or the minimum build height if every column is empty. */
    public static int findVisibleBaseline(ServerLevel level, List<ChunkView> chunks, int minBlockX, int minBlockZ, int sideBlocks) {
        // Views are indexed by packed chunk position, so each block column finds its chunk
        // directly; columns whose chunk is not in the list are ignored.
        Map<Long, ChunkView> byPos = new HashMap<>();
        for (ChunkView chunk : chunks) {
            byPos.put(ChunkPos.m_45589_(chunk.chunkX(), chunk.chunkZ()), chunk);
        }

        // Starts at the top block Y so any hit can only lower it; if no column has a hit,
        // m_141937_ is returned instead.
        int lowest = level.m_151558_() - 1;
        boolean found = false;
        for (int z = minBlockZ; z < minBlockZ + sideBlocks; z++) {
            for (int x = minBlockX; x < minBlockX + sideBlocks; x++) {
                ChunkView chunk = byPos.get(ChunkPos.m_45589_(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
                if (chunk == null) {
                    continue;
                }
                int localX = Math.floorMod(x, 16);
                int localZ = Math.floorMod(z, 16);
                // Each column is scanned downward and stops at its first block for which m_60795_
                // is false.
                for (int y = level.m_151558_() - 1; y >= level.m_141937_(); y--) {
                    if (!chunk.getBlockState(localX, y, localZ).m_60795_()) {
                        lowest = Math.min(lowest, y);
                        found = true;
                        break;
                    }
                }
            }
        }
        return found ? lowest : level.m_141937_();
    }


    public static int[] captureRuns(ChunkView chunk, int baseY, int height) {
        return encodeRuns(captureStates(chunk, baseY, height));
    }

    /**
     * Entry index = (level * 16 + z) * 16 + x, e.g. level 1, z 2, x 3 gives 256 + 32 + 3 = 291.
     * The array holds 256 × height ints, so a height of 256 needs 65536.
     */
    public static int[] captureStates(ChunkView chunk, int baseY, int height) {
        int[] states = new int[16 * 16 * height];
        int next = 0;
        for (int level = 0; level < height; level++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    states[next++] =
                            Block.m_49956_(chunk.getBlockState(x, baseY + level, z));
                }
            }
        }
        return states;
    }

    /**
     * The output alternates id and run length, e.g. [5, 5, 5, 0] becomes [5, 3, 0, 1]. A first
     * pass counts runs so the array is sized exactly, and empty input gives an empty array.
     */
    static int[] encodeRuns(int[] states) {
        if (states.length == 0) {
            return new int[0];
        }
        int runs = 1;
        for (int i = 1; i < states.length; i++) {
            if (states[i] != states[i - 1]) {
                runs++;
            }
        }
        int[] encoded = new int[runs * 2];
        int next = 0;
        int current = states[0];
        int count = 1;
        for (int i = 1; i < states.length; i++) {
            if (states[i] == current) {
                count++;
                continue;
            }
            encoded[next++] = current;
            encoded[next++] = count;
            current = states[i];
            count = 1;
        }
        encoded[next++] = current;
        encoded[next] = count;
        return encoded;
    }

    public interface ChunkView {
        int chunkX();

        int chunkZ();

        BlockState getBlockState(int localX, int y, int localZ);
    }

    private record LiveChunkView(int chunkX, int chunkZ, LevelChunk chunk) implements ChunkView {
        @Override
        public BlockState getBlockState(int localX, int y, int localZ) {
            // When m_151562_(y) holds, the default state is returned without touching the chunk's
            // sections.
            if (chunk.m_151562_(y)) {
                return Blocks.f_50016_.m_49966_();
            }
            return chunk.m_183278_(chunk.m_151564_(y))
                    .m_62982_(localX, Math.floorMod(y, 16), localZ);
        }
    }

    private record DiskChunkView(
            int chunkX,
            int chunkZ,
            Map<Integer, PalettedContainer<BlockState>> sections) implements ChunkView {
        @Override
        public BlockState getBlockState(int localX, int y, int localZ) {
            // floorDiv and floorMod keep negative Y consistent: y -1 reads section -1 at local Y
            // 15.
            PalettedContainer<BlockState> section = sections.get(Math.floorDiv(y, 16));
            return section == null
                    ? Blocks.f_50016_.m_49966_()
                    : section.m_63087_(localX, Math.floorMod(y, 16), localZ);
        }
    }

    private record EmptyChunkView(int chunkX, int chunkZ) implements ChunkView {
        @Override
        public BlockState getBlockState(int localX, int y, int localZ) {
            return Blocks.f_50016_.m_49966_();
        }
    }
}
