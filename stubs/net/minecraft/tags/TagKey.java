// Stand-in for net.minecraft.tags.TagKey (Minecraft 1.20.1): a named tag holding its members directly.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location, Set<T> members) {
    public boolean contains(T value) {
        return members.contains(value);
    }
}
