// Stand-in for net.minecraft.tags.TagKey (Minecraft 1.20.1): a tag holding its members directly.
package net.minecraft.tags;

import java.util.Set;

public record TagKey<T>(Set<T> members) {
    public boolean contains(T value) {
        return members.contains(value);
    }
}
