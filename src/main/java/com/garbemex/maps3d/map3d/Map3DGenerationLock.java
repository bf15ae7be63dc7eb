/*
 * Allows one player at a time to hold the generation lock on each server, and never while batch
 * generation is active. A lock records the owner's UUID and the tick it was taken, and is taken
 * over when it goes stale. The weak keys mean an entry does not keep a server instance reachable,
 * and all methods synchronize on the class.
 */
package com.garbemex.maps3d.map3d;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Map3DGenerationLock {
    /**
     * 18000 ticks, which is fifteen minutes at the usual 20 ticks per second.
     */
    private static final int MAX_LOCK_TICKS = 20 * 60 * 15;
  
    private static final java.util.Map<MinecraftServer, ActiveGeneration> ACTIVE = new WeakHashMap<>();

    private Map3DGenerationLock() {
    }

    /**
     * An existing lock is replaced when the same player asks again, when its owner is not online,
     * or when it is older than the limit. Otherwise the call fails without changing anything.
     */
    public static synchronized boolean tryAcquire(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        if (Map3DBatchGeneration.isActive(server)) return false;
        ActiveGeneration active = ACTIVE.get(server);
        if (active != null) {
            UUID owner = active.owner();
            boolean expired = server.m_129921_() - active.acquiredTick() > MAX_LOCK_TICKS;
            if (owner.equals(player.m_20148_()) || server.m_6846_().m_11259_(owner) == null || expired) {
                ACTIVE.remove(server);
            } else {
                return false;
            }
        }
        ACTIVE.put(server, new ActiveGeneration(player.m_20148_(), server.m_129921_()));
        return true;
    }

    /**
     * Only the owner's release removes the lock. A call from anyone else does nothing.
     */
    public static synchronized void release(ServerPlayer player) {
        ActiveGeneration active = ACTIVE.get(player.f_8924_);
        if (active != null && active.owner().equals(player.m_20148_())) ACTIVE.remove(player.f_8924_);
    }

    public static synchronized void onPlayerLoggedOut(UUID playerId) {
        var generations = ACTIVE.values().iterator();
        while (generations.hasNext()) if (generations.next().owner().equals(playerId)) generations.remove();
    }

    public static synchronized void onServerStopped(MinecraftServer server) {
        ACTIVE.remove(server);
    }

    private record ActiveGeneration(UUID owner, int acquiredTick) {}
}
