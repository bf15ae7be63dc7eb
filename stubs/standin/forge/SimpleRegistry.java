// Stand-in for Forge's registry storage: objects by id in registration order.
package standin.forge;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

public final class SimpleRegistry<V> implements IForgeRegistry<V> {
    private final String name;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    public SimpleRegistry(String name) {
        this.name = name;
    }

    @Override
    public V getValue(ResourceLocation key) {
        // An id that was never registered gives null here, even in the item registry, where
        // Forge's defaulted item registry gives air instead.
        return values.get(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }

    @Override
    public void register(ResourceLocation key, V value) {
        if (values.putIfAbsent(key, value) != null) {
            throw new IllegalStateException("duplicate " + name + " " + key);
        }
        keys.put(value, key);
    }

    @Override
    public Collection<ResourceLocation> keys() {
        return values.keySet();
    }
}
