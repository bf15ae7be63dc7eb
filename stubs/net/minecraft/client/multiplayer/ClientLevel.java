// Stand-in for Minecraft's ClientLevel (1.20.1): the client's view of one dimension; blocks and entities are those
// of the server's level of the same dimension.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private static final int TINT = 0x91BD59;
    private final ServerLevel server;
    private final LevelLightEngine light = new LevelLightEngine();
    private final Map<ServerPlayer, RemotePlayer> views = new WeakHashMap<>();

    public ClientLevel(ServerLevel server) {
        super(server.m_46472_(), server.m_6042_(), true);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return server;
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return server.getChunk(chunkX, chunkZ);
    }

    @Override
    public LevelChunk loadedChunk(int chunkX, int chunkZ) {
        return server.loadedChunk(chunkX, chunkZ);
    }

    @Override
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return server.m_45976_(type, box);
    }

    // Server players show as client players: the local one as the LocalPlayer, others as RemotePlayer views.
    public Iterable<Entity> m_104735_() {
        // Builds a fresh list from the server level on each call; the real ClientLevel returns its
        // own entity storage, filled from network packets.
        List<Entity> result = new ArrayList<>();
        for (Entity entity : List.copyOf(server.entities())) {
            result.add(entity instanceof ServerPlayer player ? view(player) : entity);
        }
        return result;
    }

    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : List.copyOf(server.entities())) {
            if (entity instanceof ServerPlayer player) {
                players.add(view(player));
            }
        }
        return players;
    }

    private AbstractClientPlayer view(ServerPlayer player) {
        AbstractClientPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null && local.source() == player) {
            return local.follow();
        }
        return views.computeIfAbsent(player, p -> new RemotePlayer(this, p)).follow();
    }

    public LevelLightEngine m_5518_() {
        return light;
    }

    // No biomes here: every position has the same plain tint.
    public int m_6171_(BlockPos pos, ColorResolver resolver) {
        return TINT;
    }
}
