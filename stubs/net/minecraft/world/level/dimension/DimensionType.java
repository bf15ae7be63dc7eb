// Stand-in for net.minecraft.world.level.dimension.DimensionType (Minecraft 1.20.1): the ceiling flag and a dimension's save folder.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class DimensionType {
    public static final DimensionType OVERWORLD_TYPE = new DimensionType(false);
    public static final DimensionType NETHER_TYPE = new DimensionType(true);
    private final boolean hasCeiling;

    private DimensionType(boolean hasCeiling) {
        this.hasCeiling = hasCeiling;
    }

    public boolean f_63856_() {
        return hasCeiling;
    }

    public static Path m_196975_(ResourceKey<Level> dimension, Path root) {
        ResourceLocation id = dimension.m_135782_();
        if (id.equals(new ResourceLocation("overworld"))) {
            return root;
        }
        if (id.equals(new ResourceLocation("the_nether"))) {
            return root.resolve("DIM-1");
        }
        // The End also lands here, under dimensions/minecraft/the_end, whereas Minecraft stores it
        // in DIM1.
        return root.resolve("dimensions").resolve(id.namespace()).resolve(id.path());
    }
}
