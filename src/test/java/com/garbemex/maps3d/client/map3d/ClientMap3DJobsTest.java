/*
 * The client's jobs as a player runs them through the stand-in host: a map generated with the
 * settings screen's Generate button and meshed under a counting HUD, refreshed and drawn in hand,
 * its tooltip, shown in a frame, kept up to date when dynamic, evicted above the loaded-map limit,
 * and the HUD's order of error, progress and loading. Each test works on its own area.
 */
package com.garbemex.maps3d.client.map3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.maps3d.items.Map3DItem;
import com.garbemex.maps3d.map3d.Map3DConfig;
import com.garbemex.maps3d.map3d.Map3DGenerationLock;
import com.garbemex.maps3d.network.ModNetwork;
import com.garbemex.maps3d.network.packet.RequestMap3DRefreshC2SPacket;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class ClientMap3DJobsTest {
    private static final String GENERATE = "click 160 222";

    @TempDir static Path root;
    private static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(root);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @BeforeEach
    void defaults() {
        Map3DConfig.gridChunks = 4;
        run("slot 0");
    }

    @Test
    void generationCountsDownOnTheHudBuildsTheMeshAndReleasesTheLock() {
        // A new session: no map of an earlier test is loading.
        run("pick 1", "stop", "start", "join Bob", "tp 0 64 0", "use");
        ServerPlayer bob = Minecraft.m_91087_().m_91092_().m_6846_().m_11314_().stream()
                .filter(player -> player.m_36316_().getName().equals("Bob")).findFirst().orElseThrow();
        Map3DConfig.DEBUG = true;
        try {
            String out = run(GENERATE);
            assertTrue(out.contains("Map3DSettingsC2SPacket -> server"));
            assertFalse(Map3DGenerationLock.tryAcquire(bob));
            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < 60 && !out.contains("Map3DGenerationCompleteC2SPacket -> server"); i++) {
                String hud = run("hud");
                Matcher count = Pattern.compile("\\[hud] 3D map: (\\d+) chunks left").matcher(hud);
                if (count.find()) left.add(Integer.parseInt(count.group(1)));
                out += hud;
            }
            assertEquals(16, left.get(0));
            for (int i = 1; i < left.size(); i++) assertTrue(left.get(i) <= left.get(i - 1), left.toString());
            for (String packet : List.of("Begin", "Chunk", "End", "GenerationComplete")) assertTrue(out.contains(packet));
            // The debug line shows the compressed snapshot's size, set where the transfer is finalized.
            assertTrue(out.contains("| snapshot: ") && !out.contains("snapshot: 0.0 KiB"), out);
            assertTrue(run("hud").contains("no hud text"));
            assertTrue(Map3DGenerationLock.tryAcquire(bob));
        } finally {
            Map3DConfig.DEBUG = false;
            Map3DGenerationLock.release(bob);
        }
    }

    @Test
    void heldMapIsRefreshedAnsweredUpToDateAndDrawnInHand() {
        int id = generate("1000 64 1000");
        assertTrue(run("stop", "start").contains("RequestMap3DRefreshC2SPacket -> server"));
        String out = until("Map3DEndS2CPacket -> Dev", 20);
        assertTrue(out.contains("Map3DBeginS2CPacket -> Dev") && out.contains("Map3DChunkS2CPacket -> Dev"));
        ClientMap3DState.MapSnapshot snapshot = awaitShown(id);
        ModNetwork.sendToServer(new RequestMap3DRefreshC2SPacket(id, snapshot.revision()));
        out = run("tick");
        assertTrue(out.contains("Map3DBeginS2CPacket -> Dev") && !out.contains("Chunk"), out);
        assertSame(snapshot, ClientMap3DState.getReady(id));
        out = run("render hand");
        for (String part : List.of("drawn by the mod", "steve.png", "map_background.png", "map_icons.png", "buffer solid"))
            assertTrue(out.contains(part), part + " in " + out);
    }

    @Test
    void tooltipShowsIdAndGridAndTheDimensionOnlyWithShift() {
        int id = generate("2000 64 2000");
        String plain = run("inv");
        assertTrue(plain.contains("3D Map #" + id + "\n    Grid: 4 x 4 chunks\n"), plain);
        assertFalse(plain.contains("minecraft:overworld"));
        try {
            assertTrue(run("shift on", "inv").contains("#" + id + "\n    Grid: 4 x 4 chunks\n    minecraft:overworld\n"));
        } finally {
            run("shift off");
        }
    }

    @Test
    void frameIsPlacedShowsTheMapHidesItFarAwayAndLosesItOnRemoval() {
        int id = generate("3000 64 3000");
        String placed = run("slot 1", "pick 2", "useon 3002 63 3002 up", "slot 1");
        assertTrue(placed.contains("client SUCCESS, server CONSUME") && placed.contains("slot 1: empty"), placed);
        // The spot is taken now: refused, and the stack stays.
        assertTrue(run("pick 2", "useon 3002 63 3002 up", "slot 1").contains("slot 1: 1 maps3d:map_3d_item_frame"));
        String shown = run("slot 0", "frame put", "render frames");
        for (String part : List.of("model minecraft:item_frame#map=true", "map_background.png", "steve.png", "buffer solid"))
            assertTrue(shown.contains(part), part + " in " + shown);
        String far = run("tp 3040 64 3040", "render frames");
        assertTrue(far.contains("map=true") && !far.contains("map_background") && !far.contains("buffer"), far);
        String removed = run("tp 3000 64 3000", "/3d_map remove " + id, "render frames");
        assertTrue(removed.contains("Map3DRemovedS2CPacket -> Dev") && removed.contains("map=false"), removed);
        assertFalse(removed.contains("buffer"));
    }

    @Test
    void blockChangeReachesAViewerAsADeltaOfTouchedTilesAndANonViewerAsANotice() throws ReflectiveOperationException {
        ClientMap3DSettings.setDynamic(true);
        int id;
        try {
            id = generate("4000 64 4000");
        } finally {
            ClientMap3DSettings.setDynamic(false);
        }
        ClientMap3DState.MapSnapshot before = ClientMap3DState.getReady(id);
        Map<?, ?> tiles = geometry(id);
        int x = before.startX() + 5;
        int z = before.startZ() + 5;
        String out = run("setblock " + x + " 64 " + z + " stone") + until("Map3DEndS2CPacket -> Dev", 100);
        assertFalse(out.contains("Inactive"));
        for (int i = 0; i < 20 && geometry(id) == tiles; i++) run("tick");
        ClientMap3DState.MapSnapshot after = ClientMap3DState.getReady(id);
        assertTrue(after.revision() > before.revision());
        assertSame(Blocks.STONE.m_49966_(), after.blockStateAtWorld(x, 64, z));
        // A delta is merged into the snapshot held: an untouched chunk keeps its very array.
        long far = ChunkPos.m_45589_(before.sourceStartChunkX() + 3, before.sourceStartChunkZ() + 3);
        assertSame(before.chunks().get(far), after.chunks().get(far));
        Map<?, ?> rebuilt = geometry(id);
        // The chunk widened by two blocks reaches tiles x 0..1, z 0..1 of the 4 x 4 grid.
        assertEquals(Set.of(0, 1, 4, 5), rebuilt.keySet().stream()
                .filter(tile -> rebuilt.get(tile) != tiles.get(tile)).collect(Collectors.toSet()));

        out = run("slot 8", "setblock " + (x + 16) + " 64 " + z + " stone") + until("Map3DInactiveS2CPacket -> Dev", 100);
        assertFalse(out.contains("Map3DBeginS2CPacket"));
        out = run("slot 0") + until("Map3DEndS2CPacket -> Dev", 20);
        assertTrue(out.contains("RequestMap3DRefreshC2SPacket -> server"));
        for (int i = 0; i < 10 && ClientMap3DState.getReady(id).revision() == after.revision(); i++) run("tick");
        assertSame(Blocks.STONE.m_49966_(), ClientMap3DState.getReady(id).blockStateAtWorld(x + 16, 64, z));
    }

    // A framed map is touched after the held one each tick, so the held one is the least recently used.
    @Test
    void mapsAboveTheLoadedLimitAreEvictedButNeverTheHeldOne() {
        int framed = generate("5000 64 5000");
        run("slot 1", "pick 2", "useon 5002 63 5002 up", "slot 0", "frame put", "slot 1");
        int held = generate("5100 64 5100");
        assertTrue(run("/3d_map limit set 1").contains("[chat] Loaded 3D map limit set to 1"));
        try {
            assertNotNull(ClientMap3DState.getReady(held));
            assertNull(ClientMap3DState.getReady(framed));
            // Still over the limit, the frame's map is not asked for again.
            String out = run("tp 5000 64 5000", "render frames", "tick");
            assertTrue(out.contains("map=true") && !out.contains("buffer") && !out.contains("Request"), out);
            assertTrue(run("render hand").contains("buffer solid"));
        } finally {
            run("/3d_map limit set 25");
        }
    }

    @Test
    void hudShowsAnErrorOverProgressOverLoading() {
        run("slot 1", "pick 1", "slot 2", "pick 1", "slot 0");
        generate("6000 64 6000");
        try {
            // After a restart the map is asked for, but no longer held when the server answers.
            assertTrue(run("stop", "start", "slot 1", "hud").contains("[hud] Loading 3D map..."));
            Map3DConfig.gridChunks = 16;
            assertTrue(run("use", GENERATE, "hud").contains("[hud] 3D map: 256 chunks left"));
            assertTrue(run("slot 2", "use", GENERATE, "hud").contains("[hud] Another 3D map is being generated"));
        } finally {
            // A new session: the long generation and the loading map are dropped.
            run("stop", "start");
        }
    }

    private static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) host.run(line).forEach(printed -> out.append(printed).append('\n'));
        return out.toString();
    }

    private static String until(String text, int ticks) {
        String out = "";
        for (int i = 0; i < ticks && !out.contains(text); i++) out += run("tick");
        assertTrue(out.contains(text), text + " not in " + out);
        return out;
    }

    // A blank map in the selected slot, generated at the place given through the settings screen.
    private static int generate(String place) {
        run("tp " + place, "pick 1", "use", GENERATE);
        until("Map3DGenerationCompleteC2SPacket -> server", 100);
        return Map3DItem.getMapId(Minecraft.m_91087_().f_91074_.m_21205_());
    }

    private static ClientMap3DState.MapSnapshot awaitShown(int id) {
        for (int i = 0; i < 60 && (ClientMap3DState.getReady(id) == null || ClientMap3DState.isLoading(id)); i++) run("tick");
        assertFalse(ClientMap3DState.isLoading(id));
        return ClientMap3DState.getReady(id);
    }

    // The finished mesh's per-tile geometry; a rebuilt tile gets new arrays, an untouched one keeps its own.
    private static Map<?, ?> geometry(int id) throws ReflectiveOperationException {
        Object cache = ((Map<?, ?>) field(ClientMap3DMeshes.class, "CACHES")).get(id);
        return (Map<?, ?>) field(field(cache, "ready"), "geometry");
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = (owner instanceof Class<?> type ? type : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class<?> ? null : owner);
    }
}
