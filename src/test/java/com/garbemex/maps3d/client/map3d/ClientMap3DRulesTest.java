/*
 * The rules under the client's jobs, fed with transfers as the server's packets hand them over on
 * a running stand-in host: segments join in any order, block updates meanwhile land on the result,
 * older and baseless revisions, stale marks, the refresh throttle, and which block faces a mesh keeps.
 */
package com.garbemex.maps3d.client.map3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.maps3d.map3d.Map3DSnapshotCodec;
import com.garbemex.maps3d.network.packet.Map3DBeginS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DBlockUpdatesS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DChunkS2CPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class ClientMap3DRulesTest {
    private static final int HEIGHT = 7;
    private static final String REQUEST = "RequestMap3DRefreshC2SPacket -> server";
    private static final int STONE = Block.m_49956_(Blocks.STONE.m_49966_());
    private static final int DIRT = Block.m_49956_(Blocks.DIRT.m_49966_());
    private static final long[] CHUNKS = {ChunkPos.m_45589_(0, 0), ChunkPos.m_45589_(1, 0),
            ChunkPos.m_45589_(0, 1), ChunkPos.m_45589_(1, 1)};

    @TempDir static Path root;
    private static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(root);
        // The client's first tick opens its session, clearing all map state.
        host.tick(1);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void segmentsJoinInAnyOrderOnceAllOfThemAndTheEndAreIn() throws Exception {
        Map<Long, int[]> states = fill(STONE, CHUNKS[0], CHUNKS[1]);
        states.putAll(fill(DIRT, CHUNKS[2], CHUNKS[3]));
        byte[] bytes = encode(states);
        int third = bytes.length / 3;
        byte[][] parts = {Arrays.copyOfRange(bytes, 0, third), Arrays.copyOfRange(bytes, third, 2 * third),
                Arrays.copyOfRange(bytes, 2 * third, bytes.length)};
        // A block update that arrives meanwhile lands on the finished snapshot (x 1, y 2, z 3 packed x26/z26/y12).
        states.get(CHUNKS[0])[(2 * 16 + 3) * 16 + 1] = DIRT;
        printed(() -> {
            ClientMap3DState.begin(spec(1, 2, 5L, -1L, 4));
            ClientMap3DState.acceptBlockUpdates(new Map3DBlockUpdatesS2CPacket(1, new long[] {(1L << 38) | (3L << 12) | 2},
                    new int[] {DIRT}));
            ClientMap3DState.finish(1);
            segment(1, 2, 3, parts[2]);
            segment(1, 3, 4, parts[0]);
            segment(1, 0, 3, parts[0]);
            // A repeated index keeps the first payload.
            segment(1, 0, 3, parts[1]);
        });
        assertNull(ClientMap3DState.getReady(1));
        printed(() -> segment(1, 1, 3, parts[1]));
        ClientMap3DState.MapSnapshot ready = ClientMap3DState.getReady(1);
        assertEquals(5L, ready.revision());
        states.forEach((chunk, expected) -> assertArrayEquals(expected, ready.chunks().get(chunk)));
    }

    @Test
    void olderRevisionsAreIgnoredDeltasNeedTheirBaseAndStaleMapsAreAskedFor() throws Exception {
        transfer(spec(2, 2, 5L, -1L, 4), fill(STONE, CHUNKS));
        ClientMap3DState.MapSnapshot five = ClientMap3DState.getReady(2);
        transfer(spec(2, 2, 4L, -1L, 4), fill(DIRT, CHUNKS));
        assertSame(five, ClientMap3DState.getReady(2));
        // Built on 6 while 5 is held: dropped, and the whole map asked for.
        assertTrue(transfer(spec(2, 2, 7L, 6L, 1), fill(DIRT, CHUNKS[1])).contains(REQUEST));
        assertSame(five, ClientMap3DState.getReady(2));
        transfer(spec(2, 2, 6L, 5L, 1), fill(DIRT, CHUNKS[1]));
        ClientMap3DState.MapSnapshot six = ClientMap3DState.getReady(2);
        assertEquals(6L, six.revision());
        assertEquals(DIRT, six.chunks().get(CHUNKS[1])[0]);
        assertSame(five.chunks().get(CHUNKS[0]), six.chunks().get(CHUNKS[0]));
        // 7 is still required.
        assertTrue(printed(() -> ClientMap3DState.markFrameVisible(2)).contains(REQUEST));
        transfer(spec(2, 2, 7L, -1L, 4), fill(STONE, CHUNKS));
        assertFalse(printed(() -> ClientMap3DState.markFrameVisible(2)).contains(REQUEST));
        ClientMap3DState.markStale(2, 7L);
        assertFalse(printed(() -> ClientMap3DState.markFrameVisible(2)).contains(REQUEST));
        ClientMap3DState.markStale(2, 8L);
        assertTrue(printed(() -> ClientMap3DState.markFrameVisible(2)).contains(REQUEST));
    }

    @Test
    void aMapIsAskedForAtMostOnceIn40Ticks() {
        assertTrue(printed(() -> ClientMap3DState.markFrameVisible(3)).contains(REQUEST));
        host.tick(36);
        assertFalse(printed(() -> ClientMap3DState.markFrameVisible(3)).contains(REQUEST));
        assertTrue(printed(() -> ClientMap3DState.markFrameVisible(3)).contains(REQUEST));
    }

    // A stone box 16 x 7 x 16 with leaves at its centre: its shell and the six faces around the leaves,
    // which occlude nothing, so the blocks next to them are not enclosed either.
    @Test
    void meshKeepsOnlyFacesOpenToAirOrToANonOccluder() throws Exception {
        int[] box = new int[256 * HEIGHT];
        Arrays.fill(box, STONE);
        box[(3 * 16 + 8) * 16 + 8] = Block.m_49956_(Blocks.OAK_LEAVES.m_49966_());
        // Built at once, as a generated map is.
        ClientMap3DState.markLoading();
        transfer(spec(4, 1, 1L, -1L, 1), Map.of(CHUNKS[0], box));
        for (int i = 0; i < 20 && !ClientMap3DMeshes.isReady(4); i++) host.tick(1);
        VertexBuffer.clearDrawnVertices();
        ClientMap3DMeshes.render(4, new PoseStack());
        Map<String, Integer> drawn = new LinkedHashMap<>();
        VertexBuffer.drawnVertices().forEach((layer, vertices) -> drawn.put(layer.name(), vertices));
        assertEquals(4 * (2 * 16 * 16 + 4 * 16 * HEIGHT + 6), drawn.get("solid"), drawn.toString());
    }

    private static Map3DBeginS2CPacket spec(int id, int areaChunks, long revision, long base, int chunkCount) {
        return new Map3DBeginS2CPacket(id, "", new ResourceLocation("overworld"), 0, 0, areaChunks, 0, HEIGHT,
                0, 0, true, revision, base, chunkCount);
    }

    private static Map<Long, int[]> fill(int state, long... chunks) {
        Map<Long, int[]> states = new LinkedHashMap<>();
        for (long chunk : chunks) {
            int[] column = new int[256 * HEIGHT];
            Arrays.fill(column, state);
            states.put(chunk, column);
        }
        return states;
    }

    private static byte[] encode(Map<Long, int[]> states) throws Exception {
        Method encode = Map3DSnapshotCodec.class.getDeclaredMethod("encodeStates", Map.class, int.class);
        encode.setAccessible(true);
        return (byte[]) encode.invoke(null, states, HEIGHT);
    }

    private static void segment(int id, int index, int count, byte[] data) {
        ClientMap3DState.acceptChunk(new Map3DChunkS2CPacket(id, index, count, data));
    }

    private static String transfer(Map3DBeginS2CPacket spec, Map<Long, int[]> states) throws Exception {
        byte[] bytes = encode(states);
        return printed(() -> {
            ClientMap3DState.begin(spec);
            segment(spec.mapId(), 0, 1, bytes);
            ClientMap3DState.finish(spec.mapId());
        });
    }

    // The action on the game thread (this one), then two ticks for decodes to land; returns what was printed.
    private static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
            host.tick(2);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }
}
