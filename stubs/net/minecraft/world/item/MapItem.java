// Stand-in for Minecraft's MapItem (1.20.1): the filled map item; colours map pixels from the world top-down.
package net.minecraft.world.item;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    private final Map<MapItemSavedData, Integer> steps = new WeakHashMap<>();

    public MapItem(Properties properties) {
        super(properties);
    }

    // Each call redraws one pixel column in sixteen within the radius around the entity; a pixel is the colour
    // of the highest coloured block, brighter or darker when its surface is above or below the north neighbour's.
    public void m_42893_(Level level, Entity entity, MapItemSavedData data) {
        if (data.locked || !level.m_46472_().equals(data.dimension)) {
            return;
        }
        int scale = 1 << data.scale;
        int radius = (level.m_6042_().f_63856_() ? 64 : 128) / scale;
        int ex = (int) Math.floor((entity.m_20185_() - data.f_256718_) / scale) + 64;
        int ez = (int) Math.floor((entity.m_20189_() - data.f_256789_) / scale) + 64;
        int step = steps.merge(data, 1, Integer::sum);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int fromZ = Math.max(0, ez - radius + 1);
        for (int px = Math.max(0, ex - radius + 1); px < Math.min(128, ex + radius); px++) {
            if ((px & 15) != (step & 15)) {
                continue;
            }
            int x = data.f_256718_ + (px - 64) * scale;
            int previous = surface(level, pos, x, data.f_256789_ + (fromZ - 65) * scale);
            for (int pz = fromZ; pz < Math.min(128, ez + radius); pz++) {
                int y = surface(level, pos, x, data.f_256789_ + (pz - 64) * scale);
                if ((px - ex) * (px - ex) + (pz - ez) * (pz - ez) < radius * radius) {
                    MapColor color = y < level.m_141937_() ? MapColor.f_283808_ : level.m_8055_(pos).m_284242_(level, pos);
                    MapColor.Brightness brightness = y > previous ? MapColor.Brightness.HIGH
                            : y < previous ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                    data.m_164803_(px, pz, color.m_284523_(brightness));
                }
                previous = y;
            }
        }
    }

    // The y of the highest block with a map colour (below the world when none), scanning down from the highest
    // non-empty section; pos is left on it.
    private static int surface(Level level, BlockPos.MutableBlockPos pos, int x, int z) {
        LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
        int section = 23;
        while (section >= 0 && chunk.m_183278_(section).isEmpty()) {
            section--;
        }
        int y = chunk.m_141937_() + section * 16 + 15;
        while (y >= level.m_141937_() && chunk.getBlockState(x, y, z).m_284242_(level, pos.m_122178_(x, y, z)) == MapColor.f_283808_) {
            y--;
        }
        pos.m_122178_(x, y, z);
        return y;
    }
}
