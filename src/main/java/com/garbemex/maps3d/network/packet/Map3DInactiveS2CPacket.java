/*
 * Server-to-client notice that a map is inactive at a given revision. handleClient forwards the
 * map id and that revision to ClientMap3DState.markStale, which receives the revision so it can
 * compare it.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.client.map3d.ClientMap3DState;

import net.minecraft.network.FriendlyByteBuf;

public record Map3DInactiveS2CPacket(int mapId, long revision) {
    public static void encode(Map3DInactiveS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.mapId);
        buffer.writeLong(packet.revision);
    }

    public static Map3DInactiveS2CPacket decode(FriendlyByteBuf buffer) {
        return new Map3DInactiveS2CPacket(buffer.m_130242_(), buffer.readLong());
    }

    public void handleClient() {
        ClientMap3DState.markStale(mapId, revision);
    }
}
