/*
 * Empty client-to-server packet, so encode writes nothing and decode reads nothing. On receipt the
 * server releases the sender's hold on Map3DGenerationLock, which is the lock taken in the
 * settings packet handler.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.map3d.Map3DGenerationLock;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record Map3DGenerationCompleteC2SPacket() {
    public static void encode(Map3DGenerationCompleteC2SPacket packet, FriendlyByteBuf buffer) {
    }

    public static Map3DGenerationCompleteC2SPacket decode(FriendlyByteBuf buffer) {
        return new Map3DGenerationCompleteC2SPacket();
    }

    public void handleServer(ServerPlayer sender) {
        Map3DGenerationLock.release(sender);
    }
}
