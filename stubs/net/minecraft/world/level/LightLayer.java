// Stand-in for net.minecraft.world.level.LightLayer (Minecraft 1.20.1): sky or block light; type only, nothing asks
// for a layer's light here.
package net.minecraft.world.level;

public enum LightLayer {
}
