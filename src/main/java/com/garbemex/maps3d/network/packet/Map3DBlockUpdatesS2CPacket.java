/*
 * Server-to-client batch of single block changes for one map, sent as parallel arrays of packed
 * positions and state ids. handleClient passes the batch to ClientMap3DState.acceptBlockUpdates.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.client.map3d.ClientMap3DState;

import net.minecraft.network.FriendlyByteBuf;

public record Map3DBlockUpdatesS2CPacket(int mapId, long[] positions, int[] stateIds) {
    /**
     * Upper bound on entries in one packet. It is checked both when the record is built and when a
     * packet is decoded, so a larger batch cannot fit in a single packet.
     */
    public static final int MAX_UPDATES = 32_768;

    /**
     * The compact constructor keeps both arrays the same length, so index i in each array
     * describes the same block.
     */
    public Map3DBlockUpdatesS2CPacket {
        if (positions.length != stateIds.length || positions.length > MAX_UPDATES) {
            throw new IllegalArgumentException("Invalid 3D map block update arrays");
        }
    }

    public static void encode(Map3DBlockUpdatesS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.mapId);
        buffer.m_130130_(packet.positions.length);
        for (int index = 0; index < packet.positions.length; index++) {
            buffer.writeLong(packet.positions[index]);
            buffer.m_130130_(packet.stateIds[index]);
        }
    }

    public static Map3DBlockUpdatesS2CPacket decode(FriendlyByteBuf buffer) {
        int mapId = buffer.m_130242_();
        int count = buffer.m_130242_();
        // The count is checked before the arrays are allocated, so a corrupt count is rejected
        // instead of causing a huge allocation or a NegativeArraySizeException.
        if (count < 0 || count > MAX_UPDATES) {
            throw new IllegalArgumentException("Invalid 3D map block update count: " + count);
        }
        long[] positions = new long[count];
        int[] stateIds = new int[count];
        for (int index = 0; index < count; index++) {
            positions[index] = buffer.readLong();
            stateIds[index] = buffer.m_130242_();
        }
        return new Map3DBlockUpdatesS2CPacket(mapId, positions, stateIds);
    }

    public void handleClient() {
        ClientMap3DState.acceptBlockUpdates(this);
    }
}
