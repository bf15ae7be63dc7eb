// Stand-in for net.minecraft.world.level.gameevent.GameEvent (Minecraft 1.20.1): a world event (entity_place).
package net.minecraft.world.level.gameevent;

public final class GameEvent {
    public static final GameEvent f_157810_ = new GameEvent();

    private GameEvent() {
    }
}
