// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft 1.20.1): the stand-in's handful of blocks, looked up by id.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();
    /**
     * These eight blocks live only in this map, keyed by namespaced id, not in Minecraft's block
     * registry, so no other block id resolves.
     */
    public static final Block AIR = register(new Block("air", MapColor.NONE, "solid", false));
    public static final Block STONE = register(new Block("stone", MapColor.STONE, "solid", true));
    public static final Block DIRT = register(new Block("dirt", MapColor.DIRT, "solid", true));
    public static final Block GRASS_BLOCK = register(new Block("grass_block", MapColor.GRASS, "solid", true));
    public static final Block BEDROCK = register(new Block("bedrock", MapColor.STONE, "solid", true));
    public static final Block WATER = register(new Block("water", MapColor.WATER, "translucent", false));
    public static final Block OAK_LEAVES = register(new Block("oak_leaves", MapColor.PLANT, "cutout_mipped", false));
    public static final Block GLASS = register(new Block("glass", MapColor.NONE, "cutout", false));
    public static final Block f_50016_ = AIR;

    static void init() {
    }

    private static Block register(Block block) {
        BY_ID.put(block.id(), block);
        return block;
    }

    public static Block byId(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location == null ? null : BY_ID.get(location.toString());
    }
}
