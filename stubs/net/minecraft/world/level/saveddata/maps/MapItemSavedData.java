// Stand-in for net.minecraft.world.level.saveddata.maps.MapItemSavedData (Minecraft 1.20.1): a 2D map's centre, scale,
// dimension and 128x128 packed colour bytes.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int f_256718_;
    public final int f_256789_;
    public final byte scale;
    public final boolean tracking;
    public final boolean unlimited;
    public final boolean locked;
    public final ResourceKey<Level> dimension;
    public final byte[] f_77891_ = new byte[128 * 128];

    private MapItemSavedData(int x, int z, byte scale, boolean tracking, boolean unlimited, boolean locked,
            ResourceKey<Level> dimension) {
        this.f_256718_ = x;
        this.f_256789_ = z;
        this.scale = scale;
        this.tracking = tracking;
        this.unlimited = unlimited;
        this.locked = locked;
        this.dimension = dimension;
    }

    public static MapItemSavedData m_164780_(double x, double z, byte scale, boolean tracking, boolean unlimited,
            ResourceKey<Level> dimension) {
        int size = 128 << scale;
        int centreX = Math.floorDiv((int) Math.floor(x) + 64, size) * size + size / 2 - 64;
        int centreZ = Math.floorDiv((int) Math.floor(z) + 64, size) * size + size / 2 - 64;
        return new MapItemSavedData(centreX, centreZ, scale, tracking, unlimited, false, dimension);
    }

    /**
     * A missing or unreadable dimension falls back to the overworld here, where Minecraft fails to
     * load the map; banners and frames are neither read nor written.
     */
    public static MapItemSavedData m_164807_(CompoundTag tag) {
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        MapItemSavedData data = new MapItemSavedData(tag.m_128451_("xCenter"), tag.m_128451_("zCenter"),
                (byte) Math.max(0, Math.min(4, tag.m_128445_("scale"))), tag.m_128471_("trackingPosition"),
                tag.m_128471_("unlimitedTracking"), tag.m_128471_("locked"),
                ResourceKey.m_135785_(Registries.f_256858_, dimension != null ? dimension : new ResourceLocation("overworld")));
        byte[] colors = tag.getByteArray("colors");
        if (colors.length == data.f_77891_.length) {
            System.arraycopy(colors, 0, data.f_77891_, 0, colors.length);
        }
        return data;
    }

    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128359_("dimension", dimension.m_135782_().toString());
        tag.m_128405_("xCenter", f_256718_);
        tag.m_128405_("zCenter", f_256789_);
        tag.putByte("scale", scale);
        tag.m_128379_("trackingPosition", tracking);
        tag.m_128379_("unlimitedTracking", unlimited);
        tag.m_128379_("locked", locked);
        tag.putByteArray("colors", f_77891_.clone());
        return tag;
    }

    /**
     * Only the whole data is marked dirty; Minecraft also records the changed cell for each player
     * holding the map.
     */
    public void m_164803_(int x, int z, byte color) {
        if (f_77891_[x + z * 128] != color) {
            f_77891_[x + z * 128] = color;
            m_77762_();
        }
    }
}
