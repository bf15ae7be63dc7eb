/*
 * Stores each map's encoded snapshot in its own folder, <world>/3d_maps/map_<id>/, shared by every
 * dimension. A static map keeps its bytes in snapshot.bin; a dynamic map keeps dynamic.bin, which
 * holds its revision as a long followed by the bytes. Writes go to a temporary file that is then
 * moved over the target, atomically where the file system supports it. delete removes the whole
 * folder, and cleanupLegacyFiles removes the model.bin GPU caches older versions left there.
 */
package com.garbemex.maps3d.map3d;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

final class Map3DStaticStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String STATIC_FILE = "snapshot.bin";
    private static final String DYNAMIC_FILE = "dynamic.bin";
    /**
     * Servers whose map folders were already cleaned; weak keys let a stopped server be collected.
     */
    private static final Set<MinecraftServer> CLEANED = Collections.newSetFromMap(new WeakHashMap<>());

    private Map3DStaticStorage() {}

    /** bytes is null when nothing is stored. */
    record Snapshot(long revision, byte[] bytes) {}

    static void writeSnapshot(ServerLevel level, int mapId, byte[] bytes) throws IOException {
        write(directory(level, mapId).resolve(STATIC_FILE), bytes);
    }

    static void writeDynamic(ServerLevel level, int mapId, long revision, byte[] bytes) throws IOException {
        write(directory(level, mapId).resolve(DYNAMIC_FILE),
                ByteBuffer.allocate(8 + bytes.length).putLong(revision).put(bytes).array());
    }

    /**
     * Reads the file for the map's current kind only. A static snapshot has no stored revision
     * and carries the data's own.
     */
    static Snapshot read(ServerLevel level, Map3DSavedData data) throws IOException {
        Path file = directory(level, data.id()).resolve(data.dynamic() ? DYNAMIC_FILE : STATIC_FILE);
        if (!Files.isRegularFile(file)) return new Snapshot(data.snapshotRevision(), null);
        byte[] bytes = Files.readAllBytes(file);
        if (!data.dynamic()) return new Snapshot(data.snapshotRevision(), bytes);
        if (bytes.length < 8) throw new IOException("Truncated dynamic snapshot for 3D map " + data.id());
        return new Snapshot(ByteBuffer.wrap(bytes).getLong(), Arrays.copyOfRange(bytes, 8, bytes.length));
    }

    static void delete(ServerLevel level, int mapId) {
        Path directory = directory(level, mapId);
        if (!Files.exists(directory)) return;
        // Reverse order deletes children before their folder; a failure stops the walk and is
        // only logged.
        try (Stream<Path> paths = Files.walk(directory)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        } catch (IOException exception) {
            LOGGER.warn("Could not delete stored snapshot for 3D map {}", mapId, exception);
        }
    }

    /**
     * Runs once per server; the server is marked before the walk, so a failure is not retried.
     */
    static synchronized void cleanupLegacyFiles(ServerLevel overworld) {
        if (!CLEANED.add(overworld.m_7654_())) return;
        Path root = root(overworld);
        if (!Files.isDirectory(root)) return;
        try (DirectoryStream<Path> maps = Files.newDirectoryStream(root, "map_*")) {
            for (Path map : maps) Files.deleteIfExists(map.resolve("model.bin"));
        } catch (IOException exception) {
            LOGGER.warn("Could not remove obsolete 3D-map GPU caches in {}", root, exception);
        }
    }

    private static void write(Path file, byte[] bytes) throws IOException {
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.createDirectories(file.getParent());
        Files.write(temporary, bytes);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path root(ServerLevel level) {
        return level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("3d_maps");
    }

    private static Path directory(ServerLevel level, int mapId) {
        return root(level).resolve("map_" + mapId);
    }
}
