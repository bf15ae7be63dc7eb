/*
 * Encodes 3D-map snapshots: a map from chunk key (ChunkPos.m_45589_) to 256 * height state ids in
 * Y, Z, X order becomes one deflated stream holding the chunk count, then for each chunk its key,
 * its run count and the (id, count) runs from Map3DChunkReader.encodeRuns. decode reads that back
 * and rejects any count or length that does not match, and merge replaces the chunks of a patch in
 * a full snapshot.
 */
package com.garbemex.maps3d.map3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class Map3DSnapshotCodec {
    private Map3DSnapshotCodec() {}

    /**
     * Chunks are written in the map's iteration order, which decode keeps. An array of any length
     * other than 256 * height is a caller error.
     */
    static byte[] encodeStates(Map<Long, int[]> states, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeInt(states.size());
            for (Map.Entry<Long, int[]> chunk : states.entrySet()) {
                if (chunk.getValue().length != 256 * height) {
                    throw new IllegalArgumentException("Chunk " + chunk.getKey() + " holds "
                            + chunk.getValue().length + " states instead of " + 256 * height);
                }
                int[] runs = Map3DChunkReader.encodeRuns(chunk.getValue());
                out.writeLong(chunk.getKey());
                out.writeInt(runs.length / 2);
                for (int value : runs) out.writeInt(value);
            }
        }
        return bytes.toByteArray();
    }

    public static Map<Long, int[]> decode(byte[] compressed, int height, int chunkCount) throws IOException {
        return read(compressed, height, chunkCount);
    }

    /**
     * The patch's own count is taken from its stream. Every patched chunk must already be in the
     * full snapshot, so the result still holds chunkCount chunks.
     */
    static byte[] merge(byte[] full, byte[] patch, int height, int chunkCount) throws IOException {
        Map<Long, int[]> states = read(full, height, chunkCount);
        for (Map.Entry<Long, int[]> chunk : read(patch, height, -1).entrySet()) {
            if (!states.containsKey(chunk.getKey())) {
                throw new IOException("Patched chunk " + chunk.getKey() + " is not in the snapshot");
            }
            states.put(chunk.getKey(), chunk.getValue());
        }
        return encodeStates(states, height);
    }

    /**
     * An expected count of -1 accepts any count. Truncated or corrupt input surfaces as the
     * EOFException or ZipException of the streams, both IOExceptions.
     */
    private static Map<Long, int[]> read(byte[] compressed, int height, int expectedChunks) throws IOException {
        int size = 256 * height;
        try (DataInputStream in = new DataInputStream(
                new InflaterInputStream(new ByteArrayInputStream(compressed)))) {
            int chunks = in.readInt();
            if (chunks < 0 || (expectedChunks >= 0 && chunks != expectedChunks)) {
                throw new IOException("Snapshot holds " + chunks + " chunks, expected " + expectedChunks);
            }
            Map<Long, int[]> states = new LinkedHashMap<>();
            for (int i = 0; i < chunks; i++) {
                long key = in.readLong();
                int runs = in.readInt();
                if (runs < 0 || runs > size) throw new IOException("Bad run count " + runs + " in chunk " + key);
                int[] chunk = new int[size];
                int next = 0;
                for (int run = 0; run < runs; run++) {
                    int id = in.readInt();
                    int count = in.readInt();
                    // Checked before filling, so a run can neither be empty nor overflow the array.
                    if (count <= 0 || count > size - next) {
                        throw new IOException("Bad run length " + count + " in chunk " + key);
                    }
                    Arrays.fill(chunk, next, next + count, id);
                    next += count;
                }
                if (next != size) throw new IOException("Chunk " + key + " holds " + next + " states, expected " + size);
                if (states.put(key, chunk) != null) throw new IOException("Duplicate chunk " + key);
            }
            if (in.read() != -1) throw new IOException("Trailing data after " + chunks + " chunks");
            return states;
        }
    }
}
