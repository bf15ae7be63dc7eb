// Stand-in for net.minecraft.world.level.gameevent.GameEvent (Minecraft 1.20.1): a named world event.
package net.minecraft.world.level.gameevent;

public final class GameEvent {
    public static final GameEvent f_157810_ = new GameEvent("entity_place");
    private final String name;

    private GameEvent(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
