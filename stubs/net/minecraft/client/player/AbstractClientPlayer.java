// Stand-in for Minecraft's AbstractClientPlayer (1.20.1): a client-side player; a view of a server player shares
// its inventory and follows its position.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("textures/entity/player/wide/steve.png");
    @Nullable
    private final Player source;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.source = null;
    }

    protected AbstractClientPlayer(ClientLevel level, Player source) {
        super(level, source.m_36316_(), source.m_150109_());
        this.source = source;
        follow();
    }

    @Nullable
    public Player source() {
        return source;
    }

    // Takes the position and rotation of the server player this view shows.
    public AbstractClientPlayer follow() {
        if (source != null) {
            m_6034_(source.m_20185_(), source.m_20186_(), source.m_20189_());
            setRotation(source.m_146908_(), source.pitch());
        }
        return this;
    }

    public ResourceLocation m_108560_() {
        return DEFAULT_SKIN;
    }
}
