/*
 * Server-to-client marker that ends a map transfer; handleClient passes the map id to
 * ClientMap3DState.finish.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.client.map3d.ClientMap3DState;

import net.minecraft.network.FriendlyByteBuf;

public record Map3DEndS2CPacket(int mapId) {
    public static void encode(Map3DEndS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.mapId);
    }

    public static Map3DEndS2CPacket decode(FriendlyByteBuf buffer) {
        return new Map3DEndS2CPacket(buffer.m_130242_());
    }

    public void handleClient() {
        ClientMap3DState.finish(mapId);
    }
}
