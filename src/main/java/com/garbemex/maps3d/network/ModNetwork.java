/*
 * Holds one pluggable Adapter that sends packets to a player or to the server, so packet code does
 * not depend on a particular transport. install must run before any send call, otherwise require
 * throws IllegalStateException. A later install replaces the current adapter.
 */
package com.garbemex.maps3d.network;

import net.minecraft.server.level.ServerPlayer;

public final class ModNetwork {
    private static Adapter adapter;

    private ModNetwork() {
    }

    public static void install(Adapter value) {
        adapter = value;
    }

    public static void sendToPlayer(ServerPlayer player, Object packet) {
        require().sendToPlayer(player, packet);
    }

    public static void sendToServer(Object packet) {
        require().sendToServer(packet);
    }

    private static Adapter require() {
        if (adapter == null) {
            throw new IllegalStateException("3D Maps networking is not initialized");
        }
        return adapter;
    }

    public interface Adapter {
        void sendToPlayer(ServerPlayer player, Object packet);

        void sendToServer(Object packet);
    }
}
