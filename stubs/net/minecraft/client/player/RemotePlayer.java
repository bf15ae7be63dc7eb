// Stand-in for Minecraft's RemotePlayer (1.20.1): another player as the client sees it, or a free-standing one.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public RemotePlayer(ClientLevel level, Player source) {
        super(level, source);
    }
}
