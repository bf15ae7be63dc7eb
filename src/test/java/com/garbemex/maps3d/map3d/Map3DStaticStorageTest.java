/*
 * Checks per-map snapshot storage under <world>/3d_maps/map_<id>/ on a stand-in server: each kind
 * reads back only its own file with the right revision, delete removes the folder, and the legacy
 * model.bin cleanup runs once per server.
 */
package com.garbemex.maps3d.map3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Map3DStaticStorageTest {
    private static final byte[] BYTES = {1, 2, 3, 4, 5};

    /**
     * JUnit gives each test its own temporary directory, holding both the server folder and the
     * world folder.
     */
    @TempDir Path root;
    private ServerLevel level;

    @BeforeEach
    void startServer() {
        // A new server per test, so the once-per-server legacy cleanup starts unrun in every test.
        level = new MinecraftServer(root.resolve("server"), root.resolve("world")).m_129783_();
    }

    @Test
    void staticSnapshotCarriesTheDataRevision() throws IOException {
        Map3DSavedData data = map(1, false);
        Map3DStaticStorage.writeSnapshot(level, 1, BYTES);
        Map3DStaticStorage.Snapshot stored = Map3DStaticStorage.read(level, data);
        assertArrayEquals(BYTES, stored.bytes());
        // For a static map read takes the revision from the saved data, not from the file.
        assertEquals(data.snapshotRevision(), stored.revision());
    }

    @Test
    void dynamicSnapshotKeepsItsOwnRevision() throws IOException {
        Map3DStaticStorage.writeDynamic(level, 2, 41L, new byte[] {9});
        // The second write replaces the first, so read must give the newer bytes and revision 42.
        Map3DStaticStorage.writeDynamic(level, 2, 42L, BYTES);
        Map3DStaticStorage.Snapshot stored = Map3DStaticStorage.read(level, map(2, true));
        assertArrayEquals(BYTES, stored.bytes());
        assertEquals(42L, stored.revision());
    }

    // A static file is not a dynamic snapshot, and the reverse; either way nothing is stored.
    @Test
    void readSeesOnlyTheFileOfTheMapsKind() throws IOException {
        Map3DStaticStorage.writeSnapshot(level, 3, BYTES);
        Map3DStaticStorage.writeDynamic(level, 4, 7L, BYTES);
        Map3DSavedData data = map(3, true);
        Map3DStaticStorage.Snapshot stored = Map3DStaticStorage.read(level, data);
        assertNull(stored.bytes());
        // With no file of its kind, read still falls back to the saved data's revision.
        assertEquals(data.snapshotRevision(), stored.revision());
        assertNull(Map3DStaticStorage.read(level, map(4, false)).bytes());
    }

    @Test
    void deleteRemovesOnlyThatMapsFolder() throws IOException {
        Map3DStaticStorage.writeSnapshot(level, 5, BYTES);
        Map3DStaticStorage.writeDynamic(level, 5, 7L, BYTES);
        Map3DStaticStorage.writeSnapshot(level, 6, BYTES);
        Map3DStaticStorage.delete(level, 5);
        // Deleting a folder that is already gone must not throw.
        Map3DStaticStorage.delete(level, 5);
        assertFalse(Files.exists(mapFolder(5)));
        // Map 6's snapshot must survive the removal of map 5's folder.
        assertArrayEquals(BYTES, Map3DStaticStorage.read(level, map(6, false)).bytes());
    }

    @Test
    void legacyModelsAreRemovedOncePerServer() throws IOException {
        // Plants a legacy model.bin in map 7's folder next to a current snapshot.
        Path model = Files.createDirectories(mapFolder(7)).resolve("model.bin");
        Files.write(model, BYTES);
        Map3DStaticStorage.writeSnapshot(level, 7, BYTES);
        Map3DStaticStorage.cleanupLegacyFiles(level);
        assertFalse(Files.exists(model));
        // Cleanup removed model.bin but left the snapshot in the same folder readable.
        assertArrayEquals(BYTES, Map3DStaticStorage.read(level, map(7, false)).bytes());
        Files.write(model, BYTES);
        // A second call on the same server must skip the scan, so the recreated model.bin stays.
        Map3DStaticStorage.cleanupLegacyFiles(level);
        assertTrue(Files.exists(model));
    }

    private Path mapFolder(int id) {
        // Must mirror the layout the storage writes: the world folder given at startup, then
        // 3d_maps/map_<id>.
        return root.resolve("world").resolve("3d_maps").resolve("map_" + id);
    }

    private static Map3DSavedData map(int id, boolean dynamic) {
        // Only id and kind vary between tests; the name follows the id and the rest is shared.
        return Map3DSavedData.create(id, "map " + id, new ResourceLocation("minecraft", "overworld"),
                0, 0, 4, -64, 256, 0L, dynamic);
    }
}
