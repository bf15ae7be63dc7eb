// Stand-in for Forge's IForgeRegistry: a registry of objects by id (standin.forge.SimpleRegistry holds them).
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);

    void register(ResourceLocation key, V value);

    Collection<ResourceLocation> keys();
}
