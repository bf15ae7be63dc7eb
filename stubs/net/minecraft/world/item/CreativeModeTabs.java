// Stand-in for Minecraft's CreativeModeTabs (1.20.1): the keys of the creative tabs mods can fill.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only two of Minecraft's creative tab keys exist in this stub.
 */
public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY = ResourceKey.registry(new ResourceLocation("creative_mode_tab"));
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("building_blocks"));
    public static final ResourceKey<CreativeModeTab> f_256869_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("tools_and_utilities"));
}
