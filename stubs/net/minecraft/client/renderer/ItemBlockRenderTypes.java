// Stand-in for ItemBlockRenderTypes (Minecraft 1.20.1): the chunk layer named by the block's layer().
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    public static RenderType m_109282_(BlockState state) {
        String layer = state.getBlock().layer();
        return RenderType.m_110506_().stream().filter(type -> type.name().equals(layer)).findFirst().orElseThrow();
    }

    public static RenderType m_109287_(FluidState fluid) {
        return m_109282_(fluid.m_76188_());
    }
}
