// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine (Minecraft 1.20.1): only a type here; the stand-in computes no light.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
