// Stand-in for Forge's IEventBus: the mod bus and the game bus (standin.forge.EventBus implements it).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    boolean post(Event event);
}
