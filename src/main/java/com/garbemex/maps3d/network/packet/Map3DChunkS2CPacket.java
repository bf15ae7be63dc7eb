/*
 * One segment of a map snapshot, tagged with its map id, its index and the total segment count.
 * handleClient passes the segment to ClientMap3DState.acceptChunk.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.client.map3d.ClientMap3DState;

import net.minecraft.network.FriendlyByteBuf;

public record Map3DChunkS2CPacket(int mapId, int segmentIndex, int segmentCount, byte[] data) {
    /**
     * At 512 KiB per segment and at most MAX_SEGMENTS = 128 segments, one snapshot is capped at 64
     * MiB.
     */
    public static final int SEGMENT_BYTES = 512 * 1024;
    private static final int MAX_SEGMENTS = 128;

    public static void encode(Map3DChunkS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.mapId);
        buffer.m_130130_(packet.segmentIndex);
        buffer.m_130130_(packet.segmentCount);
        buffer.m_130087_(packet.data);
    }

    public static Map3DChunkS2CPacket decode(FriendlyByteBuf buffer) {
        int mapId = buffer.m_130242_();
        int segmentIndex = buffer.m_130242_();
        int segmentCount = buffer.m_130242_();
        // The segment count must be in 1..128 and the index in 0..segmentCount-1, and both are
        // checked before the byte payload is read.
        if (segmentCount <= 0
                || segmentCount > MAX_SEGMENTS
                || segmentIndex < 0
                || segmentIndex >= segmentCount) {
            throw new IllegalArgumentException("Invalid 3D-map snapshot segment");
        }
        return new Map3DChunkS2CPacket(mapId, segmentIndex, segmentCount, buffer.m_130101_(SEGMENT_BYTES));
    }

    public void handleClient() {
        ClientMap3DState.acceptChunk(this);
    }
}
