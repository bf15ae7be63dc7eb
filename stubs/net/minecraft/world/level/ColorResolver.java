// Stand-in for net.minecraft.world.level.ColorResolver (Minecraft 1.20.1): a tint kind; the stand-in has no biomes to resolve it with.
package net.minecraft.world.level;

public interface ColorResolver {
}
