/*
 * Builds an ordinary 2D map item for a 3D map's area. It creates map data, rewrites its centre and
 * locked flag through a save-and-load round trip, and reads the area's chunks once. Each of the
 * 128×128 pixels is coloured with the most common colour among its sampled columns and shaded by
 * the height change from the previous pixel along z, with a checkerboard offset. The data is
 * stored under a newly allocated map id.
 */
package com.garbemex.maps3d.map3d;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

final class Map3DDebugFlatMap {
    private Map3DDebugFlatMap() {
    }

    static ItemStack create(ServerLevel level, Map3DSavedData terrain) {
        // At scale 1 each pixel samples a 2×2 block square, so 128 pixels span 256 blocks. At
        // scale 0 each pixel samples one block.
        int scale = terrain.areaChunks() == 16 ? 1 : 0;
        int sampleSize = 1 << scale;
        MapItemSavedData data = MapItemSavedData.m_164780_(
                terrain.centerX(), terrain.centerZ(), (byte) scale, true, false,
                level.m_46472_());
        // The centre becomes the middle of the area: with startX 0 and widthBlocks 256, xCenter is
        // 128. The locked flag is the opposite of dynamic.
        CompoundTag tag = new CompoundTag();
        data.m_7176_(tag);
        tag.m_128405_("xCenter", terrain.startX() + terrain.widthBlocks() / 2);
        tag.m_128405_("zCenter", terrain.startZ() + terrain.widthBlocks() / 2);
        tag.m_128379_("locked", !terrain.dynamic());
        data = MapItemSavedData.m_164807_(tag);
        // Chunk views are indexed by chunk key, so each sampled column needs one lookup.
        Map<Long, Map3DChunkReader.ChunkView> chunks = new HashMap<>();
        for (var chunk : Map3DChunkReader.readBlockArea(
                level, terrain.startX(), terrain.startZ(), terrain.widthBlocks())) {
            chunks.put(ChunkPos.m_45589_(chunk.chunkX(), chunk.chunkZ()), chunk);
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int px = 0; px < 128; px++) {
            // Reset for every new px, and the first pixel compares with itself, so shading only
            // compares neighbouring pixels along z.
            double previousHeight = 0;
            for (int pz = 0; pz < 128; pz++) {
                Map<MapColor, Integer> colors = new LinkedHashMap<>();
                double height = 0;
                int waterDepth = 0;
                for (int dz = 0; dz < sampleSize; dz++) {
                for (int dx = 0; dx < sampleSize; dx++) {
                    int x = terrain.startX() + px * sampleSize + dx;
                    int z = terrain.startZ() + pz * sampleSize + dz;
                    var chunk = chunks.get(ChunkPos.m_45589_(
                            Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
                    // The scan runs from m_151558_() - 1 down to m_141937_(). If no block has a
                    // colour other than f_283808_, y ends below the bottom and state is the last
                    // block read.
                    int y = level.m_151558_() - 1;
                    BlockState state = Blocks.f_50016_.m_49966_();
                    MapColor color = MapColor.f_283808_;
                    // Scan down to the first block with a map colour.
                    while (y >= level.m_141937_()) {
                        state = chunk.getBlockState(Math.floorMod(x, 16), y, Math.floorMod(z, 16));
                        pos.m_122178_(x, y, z);
                        color = state.m_284242_(level, pos);
                        if (color != MapColor.f_283808_) break;
                        y--;
                    }
                    // When the surface state's m_60819_ is not m_76178_, the blocks beneath that
                    // also pass this test are counted into waterDepth, which adds up over all
                    // samples of the pixel. A block failing m_60783_ for the top face takes its
                    // colour from the m_60819_ state instead.
                    if (!state.m_60819_().m_76178_()) {
                        int below = y - 1;
                        while (below >= level.m_141937_() && !chunk.getBlockState(
                                Math.floorMod(x, 16), below--, Math.floorMod(z, 16))
                                .m_60819_().m_76178_()) waterDepth++;
                        if (!state.m_60783_(level, pos, Direction.UP)) {
                            color = state.m_60819_().m_76188_().m_284242_(level, pos);
                        }
                    }
                    colors.merge(color, 1, Integer::sum);
                    // Each sample adds its share, so height ends as the mean surface y of the
                    // pixel's samples.
                    height += (double) y / (sampleSize * sampleSize);
                }
                }
                MapColor dominant = MapColor.f_283808_;
                int most = 0;
                // With insertion order and a strict comparison, a tie goes to the colour sampled
                // first.
                for (var entry : colors.entrySet()) {
                    if (entry.getValue() > most) {
                        dominant = entry.getKey();
                        most = entry.getValue();
                    }
                }
                if (pz == 0) previousHeight = height;
                // The checker term is ±0.2. With sampleSize 1 and a rise of one block, the first
                // term is 0.8, so the total is 1.0 (HIGH) or 0.6, which is not above 0.6 and stays
                // NORMAL.
                double shade = (height - previousHeight) * 4 / (sampleSize + 4)
                        + (((px + pz) & 1) - 0.5) * 0.4;
                MapColor.Brightness brightness = shade > 0.6 ? MapColor.Brightness.HIGH
                        : shade < -0.6 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                // For f_283864_, brightness comes from the mean waterDepth instead. A mean of 3
                // gives 0.3 (HIGH) on even pixels and 0.5 (NORMAL) on odd ones.
                if (dominant == MapColor.f_283864_) {
                    double depth = (double) waterDepth / (sampleSize * sampleSize) * 0.1
                            + ((px + pz) & 1) * 0.2;
                    brightness = depth < 0.5 ? MapColor.Brightness.HIGH
                            : depth > 0.9 ? MapColor.Brightness.LOW
                            : MapColor.Brightness.NORMAL;
                }
                data.m_164803_(px, pz, dominant.m_284523_(brightness));
                previousHeight = height;
            }
        }
        // The data is stored as "map_" plus the new id, and the stack's "map" tag points at it.
        int id = level.m_7354_();
        level.m_142325_("map_" + id, data);
        ItemStack stack = new ItemStack(Items.f_42573_);
        stack.m_41784_().m_128405_("map", id);
        stack.m_41714_(Component.m_237113_("2D Map for 3D Map #" + terrain.id()));
        return stack;
    }
}
