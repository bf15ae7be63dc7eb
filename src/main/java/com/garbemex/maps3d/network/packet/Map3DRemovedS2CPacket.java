/*
 * Server-to-client notice that a map was removed; handleClient passes the map id to
 * ClientMap3DState.removeMap.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.client.map3d.ClientMap3DState;

import net.minecraft.network.FriendlyByteBuf;

public record Map3DRemovedS2CPacket(int mapId) {
    public static void encode(Map3DRemovedS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.mapId);
    }

    public static Map3DRemovedS2CPacket decode(FriendlyByteBuf buffer) {
        return new Map3DRemovedS2CPacket(buffer.m_130242_());
    }

    public void handleClient() {
        ClientMap3DState.removeMap(mapId);
    }
}
