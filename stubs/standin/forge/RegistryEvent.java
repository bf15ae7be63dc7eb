// Stand-in for Forge's registry event: fired on the mod bus once per registry so DeferredRegisters fill it.
package standin.forge;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.IForgeRegistry;

public final class RegistryEvent extends Event {
    private final IForgeRegistry<?> registry;

    public RegistryEvent(IForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public IForgeRegistry<?> registry() {
        return registry;
    }
}
