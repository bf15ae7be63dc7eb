// Stand-in for net.minecraft.tags.BlockTags (Minecraft 1.20.1): the leaves tag.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    public static final TagKey<Block> f_13035_ = new TagKey<>(Set.of(Blocks.OAK_LEAVES));
}
