/*
 * S1, S2, P1 and the server side of M2 on the stand-in host, then the rules under them: the
 * generation lock, permission precedence and its file, and the older saved-data and index layouts.
 */
package com.garbemex.maps3d.map3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.maps3d.items.Map3DItem;
import com.garbemex.maps3d.registry.ModItems;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class Map3DLifecycleTest {
    @TempDir Path root;
    private Host host;
    private MinecraftServer server;
    private ServerPlayer dev;

    @BeforeEach
    void start() {
        restart();
        // Every test starts with the same settings for Dev. Passing true as the last argument, as
        // stopAndStart does, makes the map dynamic.
        Map3DSettings.set(dev, 4, 256, false, 0, false, 0, 0, false);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void getOrCreateAtAnchorsAMapOnTheTarget() {
        Map3DSettings.set(dev, 4, 256, false, 0, true, 500, 500, false);
        // Worked snap: block 100, -10 falls in the 4-chunk cell that starts at 64, -64.
        Map3DService.CommandMapResult made = Map3DService.getOrCreateAt(dev, new BlockPos(100, 70, -10));
        assertTrue(made.created());
        assertEquals(List.of(64, -64), List.of(made.data().startX(), made.data().startZ()));
        assertSame(ModItems.map3D(), made.stack().m_41720_());
        assertEquals(made.data().id(), Map3DItem.getMapId(made.stack()));
        assertEquals(List.of("[packet] Map3DBeginS2CPacket -> Dev", "[packet] Map3DChunkS2CPacket -> Dev",
                "[packet] Map3DEndS2CPacket -> Dev"), tickUntil(printed -> printed.contains("[packet] Map3DEndS2CPacket -> Dev")));
        // 120, -60 lies in the same cell, so no map is made and a new stack points at the same
        // data.
        Map3DService.CommandMapResult again = Map3DService.getOrCreateAt(dev, new BlockPos(120, 64, -60));
        assertFalse(again.created());
        assertSame(made.data(), again.data());
        assertEquals(made.data().id(), Map3DItem.getMapId(again.stack()));
    }

    @Test
    void generateFromTheScreenChecksPermissionAndLock() throws IOException {
        run("deop Dev");
        // Without operator status, the screen's request is rejected before the lock is tried.
        assertEquals("[hud] You are not allowed to generate 3D maps", generate().get(0));
        run("op Dev");
        run("join Bob");
        ServerPlayer bob = player("Bob");
        // Bob holds the lock, so Dev's request is refused.
        assertTrue(Map3DGenerationLock.tryAcquire(bob));
        assertEquals("[hud] Another 3D map is being generated", generate().get(0));
        Map3DGenerationLock.release(bob);
        // Map 0 now sits on the stack checked here, with capture height 256 in its tag.
        generate();
        assertEquals(0, Map3DItem.getMapId(dev.m_21205_()));
        assertEquals(256, dev.m_21205_().m_41783_().m_128451_("3DMapCaptureHeight"));
        // Bob can take the lock again, so the finished generation released it.
        assertTrue(Map3DGenerationLock.tryAcquire(bob));
        Map3DGenerationLock.release(bob);
        generate();
        // Same settings, same area: the existing map 0 is reused.
        assertEquals(0, Map3DItem.getMapId(dev.m_21205_()));
        // The extra click before Generate changes the request, and the result is a new map 1 with
        // height 288.
        generate("click 250 38");
        assertEquals(1, Map3DItem.getMapId(dev.m_21205_()));
        assertEquals(288, Map3DService.getMap(server, 1).height());
        // Stopping the host writes the data file, the index and the snapshot to disk.
        host.stop();
        assertTrue(Files.exists(world("data/3d_map_0.dat")) && Files.exists(world("data/3d_map_index.dat"))
                && Files.exists(world("3d_maps/map_0/snapshot.bin")));
    }

    @Test
    void stopAndStartKeepMapsPermissionsAndDynamicState() throws IOException {
        Map3DSettings.set(dev, 4, 256, false, 0, false, 0, 0, true);
        int id = Map3DService.getOrCreateAt(dev, new BlockPos(0, 64, 0)).data().id();
        tickUntil(printed -> printed.contains("[packet] Map3DEndS2CPacket -> Dev"));
        run("lan");
        run("/3d_map allow all");
        long revision = Map3DService.getMap(server, id).snapshotRevision();
        // A block change inside the dynamic map's area marks its chunk dirty.
        run("setblock 5 70 5 stone");
        restart();
        Map3DSavedData data = Map3DService.getMap(server, id);
        // Both the dynamic flag and the unflushed dirty chunks survive the restart.
        assertTrue(data.dynamic() && !data.dirtyChunks().isEmpty());
        assertEquals(List.of("[chat] #" + id + ": 4 x 4 chunks at 0, 0"), run("/3d_map list"));
        run("join Bob");
        // The allow all set before the restart still holds.
        assertTrue(Map3DPermissions.canGenerate(player("Bob")));
        tickUntil(printed -> data.dirtyChunks().isEmpty());
        assertTrue(data.dirtyChunks().isEmpty() && data.snapshotRevision() > revision);
        // The snapshot stored on disk carries the newer revision.
        assertEquals(data.snapshotRevision(), Map3DStaticStorage.read(server.m_129783_(), data).revision());
    }

    @Test
    void legacyFilesAreMigratedOnFirstUse() throws IOException {
        // The host is stopped first so the old-style files are in place before the next start.
        host.stop();
        CompoundTag index = new CompoundTag();
        index.m_128405_("NextId", 8);
        CompoundTag areas = new CompoundTag();
        // The area key's fields give the 4 chunks and 256 height seen after migration, along with
        // -48, 32.
        areas.m_128405_("minecraft:overworld|4|256|auto|-48|32", 5);
        areas.m_128405_("minecraft:the_nether|8|128|auto|0|0", 6);
        index.m_128365_("Areas", areas);
        NbtIo.write(index, world("data/custom_mods_3d_map_index.dat"));
        CompoundTag old = new CompoundTag();
        old.m_128405_("Id", 5);
        old.m_128359_("Dimension", "minecraft:overworld");
        // Worked: chunk -3 and chunk 2 become blocks -48 and 32. The saved height becomes 256 from
        // the area key, not the 100 stored here.
        old.m_128405_("StartChunkX", -3);
        old.m_128405_("StartChunkZ", 2);
        old.m_128405_("Height", 100);
        old.m_128356_("CreatedGameTime", 7);
        NbtIo.write(old, world("data/custom_mods_3d_map_5.dat"));
        CompoundTag backup = new CompoundTag();
        backup.m_128405_("Id", 6);
        backup.m_128359_("Dimension", "minecraft:the_nether");
        backup.m_128405_("AreaChunks", 8);
        backup.m_128405_("Height", 128);
        // Map 6 exists only as a .dat_old backup in the nether's data folder, and still loads.
        NbtIo.write(backup, world("DIM-1/data/custom_mods_3d_map_6.dat_old"));
        restart();
        assertEquals(List.of("[chat] #5: 4 x 4 chunks at -48, 32", "[chat] #6: 8 x 8 chunks at 0, 0"),
                run("/3d_map list"));
        // NextId 8 from the old index carries over, so the next new map gets id 8.
        assertEquals(8, Map3DService.getOrCreateAt(dev, new BlockPos(0, 64, 0)).data().id());
        host.stop();
        // After the next save, every old-named file is gone.
        assertFalse(Files.exists(world("data/custom_mods_3d_map_5.dat")) || Files.exists(world("data/custom_mods_3d_map_index.dat"))
                || Files.exists(world("DIM-1/data/custom_mods_3d_map_6.dat_old")));
        CompoundTag saved = NbtIo.read(world("data/3d_map_5.dat"));
        assertEquals(List.of(-48, 32, 4, 256), List.of(saved.m_128451_("StartX"), saved.m_128451_("StartZ"),
                saved.m_128451_("AreaChunks"), saved.m_128451_("Height")));
        assertEquals("minecraft:the_nether", NbtIo.read(world("data/3d_map_index.dat")).m_128469_("Maps").m_128461_("6"));
        // Map 6 is saved under the nether's data folder with the new name.
        assertEquals(6, NbtIo.read(world("DIM-1/data/3d_map_6.dat")).m_128451_("Id"));
    }

    // Maps overrides the dimension an area key names; bad entries are skipped; an id-less map is no map.
    @Test
    void olderIndexAndDataLayoutsLoad() {
        CompoundTag tag = new CompoundTag();
        // The negative NextId makes allocation start at 0, as checked below.
        tag.m_128405_("NextId", -4);
        CompoundTag areas = new CompoundTag();
        areas.m_128405_("minecraft:overworld|4|256|auto|0|0", 1);
        // A key with only a dimension still gives map 2 its dimension.
        areas.m_128405_("minecraft:the_nether", 2);
        tag.m_128365_("Areas", areas);
        CompoundTag maps = new CompoundTag();
        maps.m_128359_("1", "minecraft:the_nether");
        // "x" is not a number, so this entry is skipped.
        maps.m_128359_("x", "minecraft:overworld");
        tag.m_128365_("Maps", maps);
        Map3DIndexSavedData index = Map3DIndexSavedData.load(tag);
        assertEquals("minecraft:the_nether", index.dimension(1).toString());
        assertEquals("minecraft:the_nether", index.dimension(2).toString());
        assertEquals(0, index.allocate());
        // With a Maps tag present, loading needs no rewrite; without it, the index is dirty so the
        // new layout gets saved.
        assertFalse(Map3DIndexSavedData.load(tag).isDirty());
        tag.m_128473_("Maps");
        assertTrue(Map3DIndexSavedData.load(tag).isDirty());
        CompoundTag data = new CompoundTag();
        data.m_128405_("StartX", 16);
        data.m_128405_("AreaChunks", 7);
        data.m_128405_("CenterX", 0);
        Map3DSavedData loaded = Map3DSavedData.load(data);
        // No Id gives -1. The 7 area chunks fall back to 4, and the map is marked dirty.
        assertEquals(List.of(-1, 16, 4), List.of(loaded.id(), loaded.startX(), loaded.areaChunks()));
        assertTrue(loaded.isDirty());
        // No map 3 was ever made, so lookup gives null.
        assertNull(Map3DSavedData.get(server.m_129783_(), 3));
    }

    @Test
    void generationLockFollowsOwnerAgeAndPresence() {
        run("join Bob");
        run("join Cat");
        ServerPlayer bob = player("Bob");
        ServerPlayer cat = player("Cat");
        assertTrue(Map3DGenerationLock.tryAcquire(bob));
        assertFalse(Map3DGenerationLock.tryAcquire(cat));
        // A release by someone who is not the owner frees nothing, and the owner can acquire
        // again.
        Map3DGenerationLock.release(cat);
        assertTrue(Map3DGenerationLock.tryAcquire(bob));
        run("leave Bob");
        // Once the owner leaves, the lock goes to the next caller.
        assertTrue(Map3DGenerationLock.tryAcquire(cat));
        // 18,001 ticks age Cat's lock enough for another player to take it.
        for (int tick = 0; tick <= 18_000; tick++) server.tickServer();
        assertTrue(Map3DGenerationLock.tryAcquire(dev));
        // Cat cannot take it back while Dev holds it; Dev's release lets Cat in again.
        assertFalse(Map3DGenerationLock.tryAcquire(cat));
        Map3DGenerationLock.release(dev);
        assertTrue(Map3DGenerationLock.tryAcquire(cat));
    }

    // A denial beats allow-all and an allowance; operators need no entry; a broken file means operators only.
    @Test
    void permissionsFollowPrecedenceAndSurviveTheirFile() throws IOException {
        host.stop();
        // allowed_players holds Bob plus a number and an entry with a malformed uuid.
        // disallowed_players names Cat by uuid only.
        Files.writeString(root.resolve("3d_map_permissions.json"), "{\"allow_all\": true, \"allowed_players\": [{\"uuid\": \""
                + uuid("Bob") + "\", \"name\": \"Bob\"}, 3, {\"uuid\": \"bad\"}], \"disallowed_players\": [{\"uuid\": \""
                + uuid("Cat") + "\"}]}");
        restart();
        run("join Bob");
        run("join Cat");
        run("join Ann");
        // Worked precedence: Bob and Ann are allowed through allow_all, and Cat's denial beats it.
        assertEquals(List.of(true, false, true), allowed("Bob", "Cat", "Ann"));
        run("lan");
        run("/3d_map disallow Ann");
        run("/3d_map allow Cat");
        // Denying an operator is written but does not stop Dev, as the next check shows.
        run("/3d_map disallow Dev");
        assertTrue(Map3DPermissions.canGenerate(dev));
        String file = Files.readString(root.resolve("3d_map_permissions.json"), StandardCharsets.UTF_8);
        // Allowing Cat moved Cat out of the denials, and Ann and Dev now sit in
        // disallowed_players.
        assertTrue(file.matches("(?s).*\"allowed_players\": \\[.*\"Bob\".*\"Cat\".*\"disallowed_players\": \\[.*\"Ann\".*\"Dev\".*"), file);
        restart();
        run("join Bob");
        run("join Cat");
        run("join Ann");
        // After the restart, Ann's new denial beats allow_all.
        assertEquals(List.of(true, true, false), allowed("Bob", "Cat", "Ann"));
        host.stop();
        // A JSON array instead of the expected object leaves only operators allowed.
        Files.writeString(root.resolve("3d_map_permissions.json"), "[]");
        restart();
        run("join Bob");
        assertEquals(List.of(false), allowed("Bob"));
        assertTrue(Map3DPermissions.canGenerate(dev));
    }

    private List<Boolean> allowed(String... names) {
        return java.util.Arrays.stream(names).map(name -> Map3DPermissions.canGenerate(player(name))).toList();
    }

    // A blank map used and Generate clicked on its screen, then the client's answer awaited; returns the HUD.
    private List<String> generate(String... clicks) {
        run("pick 1");
        run("use");
        for (String click : clicks) run(click);
        // host.run keeps packets, so a rejection packet shows at once and no waiting is needed.
        if (!host.run("click 150 220").contains("[packet] Map3DGenerationRejectedS2CPacket -> Dev")) {
            // Otherwise this waits until the client reports the generation complete.
            tickUntil(printed -> printed.contains("[packet] Map3DGenerationCompleteC2SPacket -> server"));
        }
        return run("hud");
    }

    // Ticks until done holds for the lines printed so far, 40 ticks at most (worker pools are slow on a busy
    // machine); returns those lines.
    private List<String> tickUntil(Predicate<List<String>> done) {
        List<String> printed = new ArrayList<>();
        // Unlike run, this keeps packet lines so done can wait on them.
        for (int tick = 0; tick < 40 && !done.test(printed); tick++) printed.addAll(host.run("tick 1"));
        return printed;
    }

    // One tick first, as a started server has run before anyone plays on it.
    private void restart() {
        host = Host.start(root);
        host.tick(1);
        server = Minecraft.m_91087_().m_91092_();
        dev = Minecraft.m_91087_().serverPlayer();
    }

    private ServerPlayer player(String name) {
        // Matches on the player's name and throws if no such player is online.
        return server.m_6846_().players().stream().filter(p -> p.m_36316_().getName().equals(name)).findFirst().orElseThrow();
    }

    private static UUID uuid(String name) {
        // The name-based UUID derived from "OfflinePlayer:" plus the name. The file's entry for
        // Cat carries only this UUID, so the test relies on joined players having it.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private List<String> run(String line) {
        // Packet lines are dropped from the output.
        return host.run(line).stream().filter(printed -> !printed.startsWith("[packet]")).toList();
    }

    private Path world(String path) {
        // Resolves paths inside the saved world folder under root.
        return root.resolve("world").resolve(path);
    }
}
