// Stand-in for net.minecraft.resources.ResourceKey (Minecraft 1.20.1): a location inside a named registry.
package net.minecraft.resources;

import java.util.Objects;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final ResourceLocation ROOT = new ResourceLocation("root");
    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> ResourceKey<Registry<T>> registry(ResourceLocation name) {
        return new ResourceKey<>(ROOT, name);
    }

    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new ResourceKey<>(registry.location, location);
    }

    public ResourceLocation m_135782_() {
        return location;
    }

    /**
     * Compares by value here. Minecraft interns its keys, so equal keys are the same instance
     * there; here two equal keys can be distinct objects.
     */
    public boolean equals(Object other) {
        return other instanceof ResourceKey<?> k && registry.equals(k.registry) && location.equals(k.location);
    }

    public int hashCode() {
        return Objects.hash(registry, location);
    }

    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
