// Stand-in for net.minecraft.world.level.block.RenderShape (Minecraft 1.20.1): whether a block draws a model.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
