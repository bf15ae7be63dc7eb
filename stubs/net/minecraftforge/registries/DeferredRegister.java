// Stand-in for Forge's DeferredRegister: keeps suppliers and registers their objects when the loader fires its registry event.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import standin.forge.EventBus;
import standin.forge.RegistryEvent;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modId;
    private final List<Runnable> entries = new ArrayList<>();
    private boolean done;

    private DeferredRegister(IForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (done) {
            throw new IllegalStateException("registry event already fired: " + modId + ":" + name + " comes too late");
        }
        ResourceLocation id = new ResourceLocation(modId, name);
        RegistryObject<I> object = new RegistryObject<>(id);
        entries.add(() -> {
            I value = supplier.get();
            registry.register(id, value);
            object.bind(value);
        });
        return object;
    }

    /**
     * This casts the bus to this program's standin EventBus, so any other IEventBus implementation
     * fails here. It runs the entries when a RegistryEvent for this same registry instance is
     * posted, which Forge does on its RegisterEvent instead.
     */
    public void register(IEventBus bus) {
        ((EventBus) bus).listen(RegistryEvent.class, event -> {
            if (event.registry() == registry) {
                done = true;
                entries.forEach(Runnable::run);
            }
        });
    }
}
