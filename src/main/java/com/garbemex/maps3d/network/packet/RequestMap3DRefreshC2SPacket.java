/*
 * Client-to-server request to refresh a map. The server passes the sender, the map id and the
 * revision to Map3DService.refreshFromHeld.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.map3d.Map3DService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record RequestMap3DRefreshC2SPacket(int mapId, long revision) {
    public static void encode(RequestMap3DRefreshC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.mapId);
        // The revision follows the map id here, and decode reads them in the same order.
        buffer.writeLong(packet.revision);
    }

    public static RequestMap3DRefreshC2SPacket decode(FriendlyByteBuf buffer) {
        return new RequestMap3DRefreshC2SPacket(buffer.m_130242_(), buffer.readLong());
    }

    public void handleServer(ServerPlayer sender) {
        Map3DService.refreshFromHeld(sender, mapId, revision);
    }
}
