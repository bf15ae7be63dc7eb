// Stand-in for Minecraft's LocalPlayer (1.20.1): the client's own player, a view of the local server player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, ServerPlayer player) {
        super(level, player);
    }
}
