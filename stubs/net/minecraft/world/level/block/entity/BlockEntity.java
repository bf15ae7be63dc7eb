// Stand-in for net.minecraft.world.level.block.entity.BlockEntity (Minecraft 1.20.1): only a type; the stand-in's blocks have none.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
