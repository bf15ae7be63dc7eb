// Stand-in for Forge's MinecraftForge: holds the game event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;
import standin.forge.EventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus("game");
}
