/*
 * Checks the snapshot codec: chunks survive a round trip in order, merge swaps in only the
 * patched chunks, and decode rejects streams whose counts or lengths do not add up.
 */
package com.garbemex.maps3d.map3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class Map3DSnapshotCodecTest {
    /**
     * Height passed to every encode, decode and merge call here; each sample chunk holds 256 ×
     * HEIGHT = 512 ids.
     */
    private static final int HEIGHT = 2;

    @Test
    void roundTripKeepsEveryChunkInOrder() throws IOException {
        Map<Long, int[]> states = sample();
        Map<Long, int[]> decoded = Map3DSnapshotCodec.decode(
                Map3DSnapshotCodec.encodeStates(states, HEIGHT), HEIGHT, states.size());
        // sample() is a LinkedHashMap, so comparing the key sets as lists checks that decode keeps
        // stream order, not just membership.
        assertEquals(List.copyOf(states.keySet()), List.copyOf(decoded.keySet()));
        states.forEach((key, chunk) -> assertArrayEquals(chunk, decoded.get(key)));
    }

    @Test
    void mergeReplacesOnlyPatchedChunks() throws IOException {
        Map<Long, int[]> full = sample();
        Map<Long, int[]> patch = Map.of(key(-1, 3), chunk(9));
        Map<Long, int[]> merged = Map3DSnapshotCodec.decode(Map3DSnapshotCodec.merge(
                Map3DSnapshotCodec.encodeStates(full, HEIGHT),
                Map3DSnapshotCodec.encodeStates(patch, HEIGHT), HEIGHT, full.size()), HEIGHT, full.size());
        // Putting an existing key keeps its LinkedHashMap position, so the patched chunk must stay
        // second in the merged order.
        full.put(key(-1, 3), chunk(9));
        assertEquals(List.copyOf(full.keySet()), List.copyOf(merged.keySet()));
        full.forEach((key, chunk) -> assertArrayEquals(chunk, merged.get(key)));
    }

    @Test
    void mergeRejectsChunkOutsideSnapshot() throws IOException {
        byte[] full = Map3DSnapshotCodec.encodeStates(sample(), HEIGHT);
        // Chunk (40,40) is not in the sample and the count 4 matches it, so the unknown key is the
        // only fault.
        byte[] patch = Map3DSnapshotCodec.encodeStates(Map.of(key(40, 40), chunk(1)), HEIGHT);
        assertThrows(IOException.class, () -> Map3DSnapshotCodec.merge(full, patch, HEIGHT, 4));
    }

    @Test
    void decodeRejectsWrongChunkCount() throws IOException {
        byte[] bytes = Map3DSnapshotCodec.encodeStates(sample(), HEIGHT);
        // With 4 chunks encoded, expecting 5 or 3 must both fail.
        assertThrows(IOException.class, () -> Map3DSnapshotCodec.decode(bytes, HEIGHT, 5));
        assertThrows(IOException.class, () -> Map3DSnapshotCodec.decode(bytes, HEIGHT, 3));
    }

    // Hand-written streams at height 1: count 1, key 0 as two ints, one run of id 7.
    @Test
    void decodeRejectsShortRun() throws IOException {
        // The last value is the run length: 256 fills a height-1 chunk of 256 ids exactly, while
        // 255 leaves one id unset.
        assertEquals(256, Map3DSnapshotCodec.decode(raw(1, 0, 0, 1, 7, 256), 1, 1).get(0L).length);
        assertThrows(IOException.class, () -> Map3DSnapshotCodec.decode(raw(1, 0, 0, 1, 7, 255), 1, 1));
    }

    @Test
    void decodeRejectsTrailingData() {
        assertThrows(IOException.class, () -> Map3DSnapshotCodec.decode(raw(1, 0, 0, 1, 7, 256, 0), 1, 1));
    }

    /** Four chunks, negative coordinates included: all air, one id, a gradient and a mix. */
    private static Map<Long, int[]> sample() {
        Map<Long, int[]> states = new LinkedHashMap<>();
        states.put(key(0, 0), chunk(0));
        states.put(key(-1, 3), chunk(5));
        int[] gradient = new int[256 * HEIGHT];
        // i / 40 gives runs of 40 equal ids from 0 to 12; the last run, indexes 480 to 511, is
        // only 32 long.
        for (int i = 0; i < gradient.length; i++) gradient[i] = i / 40;
        states.put(key(2, -7), gradient);
        int[] mixed = new int[256 * HEIGHT];
        // 31 and 7 are coprime, so this holds exactly for multiples of 7: 74 distinct ids among
        // the 512 break up runs of 3.
        for (int i = 0; i < mixed.length; i++) mixed[i] = i * 31 % 7 == 0 ? 1000 + i : 3;
        states.put(key(-100000, -100000), mixed);
        return states;
    }

    private static int[] chunk(int id) {
        int[] states = new int[256 * HEIGHT];
        Arrays.fill(states, id);
        return states;
    }

    // Same packing as ChunkPos.m_45589_: x in the low 32 bits, z in the high 32.
    private static long key(int x, int z) {
        // Masking x stops a negative x from sign-extending into z's half: key(-1, 3) is
        // 0x00000003_FFFFFFFF.
        return (x & 0xFFFF_FFFFL) | ((long) z << 32);
    }

    private static byte[] raw(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            for (int value : values) out.writeInt(value);
        }
        // Read only after the try block has closed the streams, which finishes the deflate data;
        // earlier the bytes would be incomplete.
        return bytes.toByteArray();
    }
}
