// Stand-in for net.minecraft.world.level.material.MapColor (Minecraft 1.20.1): the map colours of the stand-in's blocks
// (ids and RGB are the stand-in's own) and their shaded ABGR values.
package net.minecraft.world.level.material;

public final class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x6FA83A);
    public static final MapColor DIRT = new MapColor(2, 0x8C6A4A);
    public static final MapColor STONE = new MapColor(3, 0x747474);
    public static final MapColor WATER = new MapColor(4, 0x3F4FE0);
    public static final MapColor PLANT = new MapColor(5, 0x1E7A1E);
    public static final MapColor f_283808_ = NONE;
    public static final MapColor f_283864_ = WATER;
    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        BY_ID[id] = this;
    }

    public byte m_284523_(Brightness brightness) {
        return (byte) (id * 4 + brightness.id);
    }

    /**
     * Only the six colours constructed here fill BY_ID, so the packed id of any other Minecraft
     * colour unpacks to 0 in this stub, where Minecraft gives that colour's shaded ABGR value.
     */
    public static int m_284315_(int packedId) {
        MapColor color = BY_ID[(packedId & 0xFF) >> 2];
        if (color == null || color == NONE) {
            return 0;
        }
        int modifier = Brightness.values()[packedId & 3].modifier;
        int r = (color.col >> 16 & 0xFF) * modifier / 255;
        int g = (color.col >> 8 & 0xFF) * modifier / 255;
        int b = (color.col & 0xFF) * modifier / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }
    }
}
