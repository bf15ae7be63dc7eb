/*
 * Server-to-client header that opens a 3D map transfer. It carries the map id, name, dimension,
 * start coordinates, size in chunks, vertical range, center, dynamic flag, two revisions and a
 * chunk count. The buffer has no field tags, so encode and decode must use matching calls in the
 * same order. The helper methods turn the block start and chunk size into the range of source
 * chunks covered, and handleClient passes the header to ClientMap3DState.begin.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.client.map3d.ClientMap3DState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record Map3DBeginS2CPacket(
        int mapId,
        String name,
        ResourceLocation dimension,
        int startX,
        int startZ,
        int areaChunks,
        int baseY,
        int height,
        double centerX,
        double centerZ,
        boolean dynamic,
        long revision,
        long baseRevision,
        int chunkCount
) {
    public static void encode(Map3DBeginS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.mapId);
        // The same limit of 128 is passed on both the write and the read side; changing one
        // without the other breaks decoding.
        buffer.m_130072_(packet.name, 128);
        buffer.m_130085_(packet.dimension);
        buffer.writeInt(packet.startX);
        buffer.writeInt(packet.startZ);
        buffer.m_130130_(packet.areaChunks);
        buffer.writeInt(packet.baseY);
        buffer.m_130130_(packet.height);
        buffer.writeDouble(packet.centerX);
        buffer.writeDouble(packet.centerZ);
        buffer.writeBoolean(packet.dynamic);
        buffer.writeLong(packet.revision);
        buffer.writeLong(packet.baseRevision);
        buffer.m_130130_(packet.chunkCount);
    }

    public static Map3DBeginS2CPacket decode(FriendlyByteBuf buffer) {
        return new Map3DBeginS2CPacket(
                buffer.m_130242_(),
                buffer.m_130136_(128),
                buffer.m_130281_(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.m_130242_(),
                buffer.readInt(),
                buffer.m_130242_(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readBoolean(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.m_130242_()
        );
    }

    /**
     * The area is square, so the same width in blocks is used for both X and Z.
     */
    public int widthBlocks() {
        return areaChunks * 16;
    }

    /**
     * floorDiv rounds toward negative infinity, so startX = -1 gives chunk -1 rather than 0.
     */
    public int sourceStartChunkX() {
        return Math.floorDiv(startX, 16);
    }

    public int sourceStartChunkZ() {
        return Math.floorDiv(startZ, 16);
    }

    /**
     * Counts the source chunk columns the area touches on X. This can be one more than areaChunks
     * when startX is not a multiple of 16: with startX = 8 and areaChunks = 2, the width is 32 and
     * the last block is 39, so floorDiv(39, 16) = 2, the first chunk is 0, and the count is 3.
     */
    public int sourceChunkCountX() {
        return Math.floorDiv(startX + widthBlocks() - 1, 16) - sourceStartChunkX() + 1;
    }

    public int sourceChunkCountZ() {
        return Math.floorDiv(startZ + widthBlocks() - 1, 16) - sourceStartChunkZ() + 1;
    }

    public void handleClient() {
        ClientMap3DState.begin(this);
    }
}
