// Stand-in for net.minecraft.core.registries.Registries (Minecraft 1.20.1): the registry key of dimensions.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class Registries {
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.registry(new ResourceLocation("dimension"));
}
