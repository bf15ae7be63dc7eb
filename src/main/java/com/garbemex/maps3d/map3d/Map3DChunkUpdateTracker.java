/*
 * Keeps dynamic 3D maps in step with block changes on the running server. markChanged records a
 * new version for each changed chunk that lies inside a registered map's area. onServerTickEnd
 * waits until a map has been quiet for a while, then captures its changed chunks on the server
 * thread and submits a rebuild to Map3DJobs. The completion is posted back with server.execute, so
 * the static tables are only touched there. It clears the chunk versions the rebuild covered and
 * sends the result to viewers. onServerTickStart must run on a new server first, because it resets
 * all state and registers the saved maps.
 */
package com.garbemex.maps3d.map3d;

import com.garbemex.maps3d.entity.Map3DItemFrameEntity;
import com.garbemex.maps3d.items.Map3DItem;
import com.garbemex.maps3d.network.ModNetwork;
import com.garbemex.maps3d.network.packet.Map3DInactiveS2CPacket;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public final class Map3DChunkUpdateTracker {
    /**
     * Three seconds. An entry is not captured until this long after its last recorded change, so a
     * burst of edits leads to a single rebuild.
     */
    private static final long DEBOUNCE_NANOS = 3_000_000_000L;

    /**
     * Keyed by map id. The completion compares against this map to tell whether its entry was
     * removed or replaced while the job ran.
     */
    private static final Map<Integer, Entry> MAPS = new LinkedHashMap<>();
    /**
     * Dimension, then chunk key, then every entry whose source chunk grid covers that chunk. One
     * chunk can belong to several maps.
     */
    private static final Map<ResourceLocation, Map<Long, Set<Entry>>> CHUNKS = new HashMap<>();
    /**
     * Entries in insertion order that still have dirty chunks. An entry leaves this set only when
     * a finished rebuild empties its dirty map, when the map is removed, or when the server stops.
     */
    private static final Set<Entry> PENDING = new LinkedHashSet<>();
    /**
     * Counts submitted rebuilds whose completion has not yet run on the server thread.
     * onServerTickEnd stops submitting once this reaches 4.
     */
    private static int activeJobs;
    /**
     * Volatile, so a call to hasActiveMaps from another thread sees the latest value.
     */
    private static volatile boolean hasMaps;
    /**
     * Completions compare against this field and drop their results when the server has changed
     * since they were submitted.
     */
    private static MinecraftServer currentServer;

    private Map3DChunkUpdateTracker() {
    }

    public static boolean hasActiveMaps() {
        return hasMaps;
    }

    /**
     * Only dynamic maps are tracked. A second call with the same id keeps the existing entry.
     * Chunks that the saved data still lists as dirty get fresh serials, so work left pending when
     * the data was saved is picked up again.
     */
    public static void register(Map3DSavedData data) {
        if (!data.dynamic() || MAPS.containsKey(data.id())) return;
        Entry entry = new Entry(data);
        MAPS.put(data.id(), entry);
        Map<Long, Set<Entry>> chunks =
                CHUNKS.computeIfAbsent(data.dimension(), ignored -> new HashMap<>());
        for (int z = 0; z < data.sourceChunkCountZ(); z++) {
            for (int x = 0; x < data.sourceChunkCountX(); x++) {
                // The key holds chunk x in its low 32 bits and z in its high bits, which is how
                // onServerTickEnd reads it back.
                long key = ChunkPos.m_45589_(data.startChunkX() + x, data.startChunkZ() + z);
                chunks.computeIfAbsent(key, ignored -> new HashSet<>()).add(entry);
            }
        }
        // Each dirty chunk gets the next per-entry serial as its version, so three stored dirty
        // chunks become versions 1, 2 and 3.
        for (long chunk : data.dirtyChunks()) entry.dirty.put(chunk, ++entry.serial);
        if (!entry.dirty.isEmpty()) PENDING.add(entry);
        hasMaps = true;
    }

    /**
     * Registers first, so a dynamic map this tracker has not seen yet can still be subscribed to.
     * A non-dynamic map is never registered, so the lookup returns null and nobody is added.
     */
    public static void subscribe(ServerPlayer player, Map3DSavedData data) {
        register(data);
        Entry entry = MAPS.get(data.id());
        if (entry != null) entry.viewers.add(player.m_20148_());
    }

    public static void updateFrame(Map3DItemFrameEntity frame) {}

    /**
     * The chunk lookup only narrows the candidates. The precise check is half-open on every axis:
     * with baseY 0 and height 256, y 255 counts and y 256 does not. Each hit raises the chunk's
     * version, so a change made during a capture or rebuild outranks the version that was
     * captured, and the chunk stays dirty.
     */
    public static void markChanged(ServerLevel level, BlockPos pos, BlockState state) {
        Map<Long, Set<Entry>> chunks = CHUNKS.get(level.m_46472_().m_135782_());
        if (chunks == null) return;
        // The shift by 4 divides by 16 rounding down, so block x -1 falls in chunk -1 rather than
        // 0.
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Set<Entry> entries = chunks.get(chunk);
        if (entries == null) return;
        for (Entry entry : entries) {
            Map3DSavedData data = entry.data;
            if (pos.m_123342_() >= data.baseY() && pos.m_123342_() < data.baseY() + data.height()
                    && pos.m_123341_() >= data.startX()
                    && pos.m_123341_() < data.startX() + data.widthBlocks()
                    && pos.m_123343_() >= data.startZ()
                    && pos.m_123343_() < data.startZ() + data.widthBlocks()) {
                // Replacing an existing key keeps its place in the LinkedHashMap, so chunks are
                // captured in the order they first became dirty.
                entry.dirty.put(chunk, ++entry.serial);
                entry.lastChange = System.nanoTime();
                PENDING.add(entry);
                data.markChunkDirty(chunk);
            }
        }
    }

    /**
     * Does nothing while the server is unchanged. For a new server it first clears everything left
     * from the previous one, including batch generation and service state, then registers every
     * saved map.
     */
    public static void onServerTickStart(MinecraftServer server) {
        if (currentServer == server) return;
        onServerStopped();
        currentServer = server;
        for (Map3DSavedData data : Map3DService.listMaps(server)) register(data);
    }

    public static void onServerTickEnd(MinecraftServer server) {
        // Batch generation is ticked on every tick, before the early return for an empty pending
        // set.
        Map3DBatchGeneration.tick(server);
        if (PENDING.isEmpty()) return;
        // At most two chunk captures per tick, shared by all entries.
        int captureBudget = 2;
        for (Entry entry : new ArrayList<>(PENDING)) {
            // Skips entries whose rebuild is still running, entries with nothing dirty, and
            // entries changed less than three seconds ago.
            if (entry.busy || entry.dirty.isEmpty()
                    || System.nanoTime() - entry.lastChange < DEBOUNCE_NANOS) continue;
            // Breaking rather than continuing means later entries in PENDING wait for a later tick
            // once four rebuilds are running or the capture budget is spent.
            if (activeJobs >= 4 || captureBudget == 0) break;
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, entry.data.dimension()));
            if (level == null) continue;
            for (Map.Entry<Long, Long> changed : entry.dirty.entrySet()) {
                // A chunk already captured at its current version is skipped. One changed again
                // since its capture has a higher serial and is read again.
                if (Objects.equals(entry.capturedVersions.get(changed.getKey()), changed.getValue()))
                    continue;
                // Post-decrement trace starting from 2: the first check sees 2 and leaves 1, the
                // second sees 1 and leaves 0, the third sees 0 and stops. The reset undoes the -1
                // that the last decrement leaves behind.
                if (captureBudget-- == 0) {
                    captureBudget = 0;
                    break;
                }
                long key = changed.getKey();
                // Chunk x comes from the low half of the key and z from the high half. Only states
                // from baseY up through height rows are kept.
                entry.captured.put(key, Map3DChunkReader.captureStates(Map3DChunkReader.read(
                        level, (int) key, (int) (key >> 32)), entry.data.baseY(),
                        entry.data.height()));
                entry.capturedVersions.put(key, changed.getValue());
            }
            // Rebuild only once every dirty chunk has been captured at its latest version.
            if (!entry.capturedVersions.equals(entry.dirty)) continue;
            // Marking the entry busy keeps later passes from capturing or submitting for it until
            // the completion runs.
            entry.busy = true;
            activeJobs++;
            // The worker and the completion get immutable copies. Clearing the live maps means the
            // next round starts with no captures.
            Map<Long, int[]> captured = Map.copyOf(entry.captured);
            Map<Long, Long> versions = Map.copyOf(entry.capturedVersions);
            entry.captured.clear();
            entry.capturedVersions.clear();
            // Jobs are keyed by the map data object, so rebuilds for the same map run one after
            // another.
            Map3DJobs.submit(entry.data,
                    () -> rebuild(level, entry.data, captured)).whenComplete((result, error) ->
                    server.execute(() -> {
                // A completion from an earlier server returns before touching the counters,
                // because onServerStopped already reset them.
                if (currentServer != server) return;
                activeJobs--;
                // If the map was removed or re-registered while the job ran,
                // Map3DStaticStorage.delete is called for its id and nothing else happens.
                if (MAPS.get(entry.data.id()) != entry) {
                    Map3DStaticStorage.delete(level, entry.data.id());
                    return;
                }
                entry.busy = false;
                // On failure the dirty versions stay. Restarting lastChange makes the retry wait
                // another debounce period, and because the captures were cleared, the chunks are
                // read again.
                if (error != null) {
                    entry.lastChange = System.nanoTime();
                    LogUtils.getLogger().warn(
                            "Could not refresh dynamic 3D map {}", entry.data.id(), error);
                    return;
                }
                entry.data.setSnapshotRevision(result.revision);
                Set<Long> completed = new HashSet<>();
                // A chunk is removed only if its version still equals the captured one. For
                // example, a chunk captured at version 5 but changed to 7 during the job stays
                // dirty.
                versions.forEach((chunk, version) -> {
                    if (entry.dirty.remove(chunk, version)) completed.add(chunk);
                });
                entry.data.clearDirtyChunks(completed);
                if (entry.dirty.isEmpty()) PENDING.remove(entry);
                // Viewers who are offline are skipped but kept until they log out. Players not
                // viewing get only the new revision in an inactive packet.
                for (UUID id : entry.viewers) {
                    ServerPlayer player = server.m_6846_().m_11259_(id);
                    if (player == null) continue;
                    if (isViewing(player, entry.data.id())) {
                        Map3DService.deliverSnapshot(player, entry.data, result.patch,
                                result.revision, result.baseRevision, captured.size());
                    } else {
                        ModNetwork.sendToPlayer(player, new Map3DInactiveS2CPacket(
                                entry.data.id(), result.revision));
                    }
                }
            }));
        }
    }

    /**
     * Runs on a worker thread. It merges the captured states into the stored full snapshot and
     * writes the result under a new revision. The revision is the larger of the clock and stored +
     * 1, so it always rises: with stored 1000 and a clock reading 900, it becomes 1001. The
     * IOException is wrapped so that the future completes with an error and reaches the failure
     * branch.
     */
    private static Rebuild rebuild(ServerLevel level, Map3DSavedData data,
            Map<Long, int[]> changed) {
        try {
            Map3DStaticStorage.Snapshot stored = Map3DStaticStorage.read(level, data);
            // A dynamic map can only be patched if a full snapshot was stored for it beforehand.
            if (stored.bytes() == null) throw new IOException("Missing initial dynamic snapshot");
            long revision = Math.max(System.currentTimeMillis(), stored.revision() + 1L);
            byte[] patch = Map3DSnapshotCodec.encodeStates(changed, data.height());
            byte[] full = Map3DSnapshotCodec.merge(
                    stored.bytes(), patch, data.height(),
                    data.sourceChunkCountX() * data.sourceChunkCountZ());
            Map3DStaticStorage.writeDynamic(level, data.id(), revision, full);
            return new Rebuild(stored.revision(), revision, patch);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Returns true if either of the two checked held stacks carries this map id, or if
     * findNearbyFramedMap returns a stack for which m_41619_ is false.
     */
    private static boolean isViewing(ServerPlayer player, int mapId) {
        return Map3DItem.getMapId(player.m_21205_()) == mapId
                || Map3DItem.getMapId(player.m_21206_()) == mapId
                || !Map3DService.findNearbyFramedMap(player, mapId).m_41619_();
    }

    /**
     * Removes the player from every entry's viewers. The entries themselves stay.
     */
    public static void onPlayerLoggedOut(UUID playerId) {
        MAPS.values().forEach(entry -> entry.viewers.remove(playerId));
    }

    /**
     * Removing an id that is not tracked leaves the entry null, so only hasMaps is recomputed.
     * Chunk sets and dimension tables left empty are dropped. A rebuild still in flight sees the
     * missing entry when it completes.
     */
    public static void onMapRemoved(ResourceLocation dimension, int mapId) {
        Entry entry = MAPS.remove(mapId);
        PENDING.remove(entry);
        Map<Long, Set<Entry>> chunks = CHUNKS.get(dimension);
        if (entry != null && chunks != null) {
            chunks.values().forEach(entries -> entries.remove(entry));
            chunks.values().removeIf(Set::isEmpty);
            if (chunks.isEmpty()) CHUNKS.remove(dimension);
        }
        hasMaps = !MAPS.isEmpty();
    }

    /**
     * Clearing currentServer makes the next onServerTickStart load everything again. Completions
     * still in flight are dropped by their currentServer check.
     */
    public static void onServerStopped() {
        MAPS.clear();
        PENDING.clear();
        activeJobs = 0;
        CHUNKS.clear();
        hasMaps = false;
        currentServer = null;
        Map3DBatchGeneration.clear();
        Map3DService.onServerStopped();
    }

    /**
     * Holds the per-map state. dirty maps each chunk key to its latest version, capturedVersions
     * holds the version each captured array was taken at, and captured holds the arrays waiting
     * for the next rebuild.
     */
    private static final class Entry {
        final Map3DSavedData data;
        final Set<UUID> viewers = new HashSet<>();
        final Map<Long, Long> dirty = new LinkedHashMap<>();
        final Map<Long, Long> capturedVersions = new HashMap<>();
        final Map<Long, int[]> captured = new LinkedHashMap<>();
        long lastChange;
        /**
         * A per-entry counter that only ever increases and is never reset, so a newer change
         * always has a higher version.
         */
        long serial;
        boolean busy;

        Entry(Map3DSavedData data) {
            this.data = data;
        }
    }

    /**
     * baseRevision is the stored revision the patch was built on. revision is the one just
     * written.
     */
    private record Rebuild(long baseRevision, long revision, byte[] patch) {}
}
