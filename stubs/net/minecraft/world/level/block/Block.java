// Stand-in for net.minecraft.world.level.block.Block (Minecraft 1.20.1): a block with one state, a map colour,
// a render layer and a solid-cube flag; states are numbered in f_49791_ (air = 0).
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();

    static {
        Blocks.init();
    }

    private final String id;
    private final MapColor mapColor;
    private final String layer;
    private final boolean solid;
    private final BlockState defaultState;

    public Block(String id, MapColor mapColor, String layer, boolean solid) {
        this.id = id.contains(":") ? id : "minecraft:" + id;
        this.mapColor = mapColor;
        this.layer = layer;
        this.solid = solid;
        this.defaultState = new BlockState(this);
        // Each block adds its single state to f_49791_ as it is built, so ids follow construction
        // order; Minecraft registers every possible state of every block once all blocks exist.
        f_49791_.add(defaultState);
    }

    public static int m_49956_(BlockState state) {
        return Math.max(0, f_49791_.getId(state));
    }

    public static BlockState m_49803_(int id) {
        BlockState state = f_49791_.byId(id);
        return state != null ? state : Blocks.AIR.m_49966_();
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    public String id() {
        return id;
    }

    public MapColor mapColor() {
        return mapColor;
    }

    public String layer() {
        return layer;
    }

    public boolean solid() {
        return solid;
    }

    public String toString() {
        return "Block{" + id + "}";
    }
}
