/*
 * Keeps the client's cache of 3D map snapshots and decides when to ask the server for new ones. A
 * transfer starts with begin, fills a Pending from segmented chunk packets and an end marker, and
 * is then joined and decoded on a worker pool. The decode result is handed back through the
 * client's execute queue, where it is checked against revisions and published into READY before
 * ClientMap3DMeshes is told to build or patch meshes. onClientTick drives the rest: it resolves
 * the held map and the maps shown in frames, requests missing or stale snapshots, advances mesh
 * building and evicts the least recently used maps above the configured limit. Every table is
 * keyed by map id, and unloadMap and resetSession must clear them together.
 */
package com.garbemex.maps3d.client.map3d;

import com.garbemex.maps3d.entity.Map3DItemFrameEntity;
import com.garbemex.maps3d.items.Map3DItem;
import com.garbemex.maps3d.map3d.Map3DConfig;
import com.garbemex.maps3d.map3d.Map3DSnapshotCodec;
import com.garbemex.maps3d.network.ModNetwork;
import com.garbemex.maps3d.network.packet.Map3DBeginS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DBlockUpdatesS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DChunkS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DGenerationCompleteC2SPacket;
import com.garbemex.maps3d.network.packet.RequestMap3DRefreshC2SPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientMap3DState {
    /**
     * Four daemon worker threads decode off the client thread, and being daemons they do not keep
     * the process alive on exit.
     */
    private static final ExecutorService DECODERS = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "3D Map decode worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * At most one transfer per map id; a new begin replaces the entry, and tryFinalizePending
     * compares identity so a replaced transfer's result is dropped.
     */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();
    private static final Map<Integer, MapSnapshot> READY = new HashMap<>();
    /**
     * Block updates that arrive while a transfer is pending, keyed by packed position, so a later
     * update for the same block overwrites an earlier one.
     */
    private static final Map<Integer, Map<Long, Integer>> DEFERRED_UPDATES = new HashMap<>();
    private static final Set<Integer> LOADING = new HashSet<>();
    /**
     * A map stays in STALE until a snapshot reaches the revision recorded in REQUIRED_REVISIONS;
     * merging with Math::max keeps only the highest revision demanded.
     */
    private static final Set<Integer> STALE = new HashSet<>();
    private static final Map<Integer, Long> REQUIRED_REVISIONS = new HashMap<>();
    /**
     * Ids removed during this session; begin, markStale and requestFullSnapshot ignore them until
     * resetSession clears the set.
     */
    private static final Set<Integer> REMOVED = new HashSet<>();
    /**
     * Maps evicted by trimLoadedMaps while a frame still shows them; markFrameVisible will not
     * re-request them, so eviction does not immediately reload them.
     */
    private static final Set<Integer> SUPPRESSED_FRAME_MAPS = new HashSet<>();
    /**
     * Last map id seen in each frame entity, used to notice when a frame's map changes.
     */
    private static final Map<UUID, Integer> FRAME_MAP_IDS = new HashMap<>();
    /**
     * Tick on which a frame last reported each map as visible.
     */
    private static final Map<Integer, Long> FRAME_VISIBLE_TICKS = new HashMap<>();
    /**
     * Tick of the last refresh request per map, used to throttle requests to one every 40 ticks.
     */
    private static final Map<Integer, Long> REFRESH_REQUEST_TICKS = new HashMap<>();
    private static final Map<Integer, Long> LOAD_STARTED_NANOS = new HashMap<>();
    private static final Map<Integer, Integer> SNAPSHOT_BYTES = new HashMap<>();
    /**
     * Passing true makes this access-ordered, so iteration starts at the least recently touched
     * map, which is what trimLoadedMaps evicts first.
     */
    private static final LinkedHashMap<Integer, Boolean> ACCESS_ORDER = new LinkedHashMap<>(32, 0.75F, true);
    private static boolean blankLoading;
    private static boolean generationActive;
    /**
     * Integer.MIN_VALUE means no map throughout this class, so it is never a usable map id here.
     */
    private static int generationMapId = Integer.MIN_VALUE;
    private static int generationTotalChunks;
    private static int lastHeldMapId = Integer.MIN_VALUE;
    private static boolean heldMapLastTick;
    private static long clientTick;
    private static ClientLevel sessionLevel;
    private static String statusErrorKey;
    private static long statusErrorUntil;

    private ClientMap3DState() {}

    /**
     * Enters the blank generation state before the server names the new map; the chunk total is an
     * estimate from the grid setting, e.g. a grid of 8 gives 64, which begin later replaces with
     * areaChunks squared.
     */
    public static void markLoading() {
        statusErrorKey = null;
        blankLoading = true;
        generationActive = true;
        generationMapId = Integer.MIN_VALUE;
        int gridChunks = ClientMap3DSettings.gridChunks();
        generationTotalChunks = gridChunks * gridChunks;
    }

    /**
     * Checks run in order: removed maps and older revisions are ignored, an empty transfer only
     * confirms the current revision, and a delta whose base the client lacks turns into a full
     * refresh request.
     */
    public static void begin(Map3DBeginS2CPacket packet) {
        if (REMOVED.contains(packet.mapId()))
            return;
        MapSnapshot current = READY.get(packet.mapId());
        if (current != null && packet.revision() < current.revision())
            return;
        // With no chunks to send, the stale mark is cleared only when the held snapshot matches
        // this revision and meets any required revision.
        if (packet.chunkCount() == 0) {
            if (current != null && current.revision() == packet.revision()
                    && current.revision() >= REQUIRED_REVISIONS.getOrDefault(packet.mapId(), -1L)) {
                STALE.remove(packet.mapId());
                REQUIRED_REVISIONS.remove(packet.mapId());
            }
            REFRESH_REQUEST_TICKS.remove(packet.mapId());
            return;
        }
        // A non-negative base revision means a delta; e.g. holding revision 5 while the packet
        // builds revision 6 on base 4 requires revision 6, marks the map stale and asks for a full
        // snapshot.
        if (packet.baseRevision() >= 0L && (current == null || current.revision() != packet.baseRevision())) {
            REQUIRED_REVISIONS.merge(packet.mapId(), packet.revision(), Math::max);
            STALE.add(packet.mapId());
            requestFullSnapshot(packet.mapId());
            return;
        }
        REFRESH_REQUEST_TICKS.remove(packet.mapId());
        statusErrorKey = null;
        blankLoading = false;
        // The first full transfer seen during a generation is taken as the generated map, and its
        // real area replaces the estimate from markLoading.
        if (packet.baseRevision() < 0L && generationActive && generationMapId == Integer.MIN_VALUE) {
            generationMapId = packet.mapId();
            generationTotalChunks = packet.areaChunks() * packet.areaChunks();
        }
        // Replacing an earlier Pending here makes that transfer's decode result be discarded when
        // it completes.
        PENDING.put(packet.mapId(), new Pending(packet));
        LOAD_STARTED_NANOS.put(packet.mapId(), System.nanoTime());
        SNAPSHOT_BYTES.remove(packet.mapId());
        touchMap(packet.mapId());
        // Only show loading when there is no finished snapshot with a ready mesh to display meanwhile.
        if (!READY.containsKey(packet.mapId()) || !ClientMap3DMeshes.isReady(packet.mapId()))
            LOADING.add(packet.mapId());
    }

    /**
     * A chunk only counts for the current Pending; finalizing waits until every segment and the
     * end marker have arrived.
     */
    public static void acceptChunk(Map3DChunkS2CPacket packet) {
        Pending pending = PENDING.get(packet.mapId());
        if (pending == null || pending.spec.mapId() != packet.mapId())
            return;
        if (pending.accept(packet))
            tryFinalizePending(packet.mapId());
    }

    /**
     * During a transfer, updates are buffered instead of being applied to a snapshot that is about
     * to be replaced; otherwise they reach only dynamic ready snapshots and are dropped for
     * others.
     */
    public static void acceptBlockUpdates(Map3DBlockUpdatesS2CPacket packet) {
        if (PENDING.containsKey(packet.mapId())) {
            Map<Long, Integer> deferred = DEFERRED_UPDATES.computeIfAbsent(packet.mapId(), ignored -> new LinkedHashMap<>());
            for (int i = 0; i < packet.positions().length; i++) {
                deferred.put(packet.positions()[i], packet.stateIds()[i]);
            }
            return;
        }

        MapSnapshot ready = READY.get(packet.mapId());
        if (ready == null || !ready.dynamic())
            return;
        applyBlockUpdates(ready, packet.positions(), packet.stateIds(), true);
    }

    /**
     * The end marker and the segments can arrive in either order, so both this and acceptChunk try
     * to finalize.
     */
    public static void finish(int mapId) {
        Pending pending = PENDING.get(mapId);
        if (pending == null || pending.spec.mapId() != mapId)
            return;
        pending.receivedEnd = true;
        tryFinalizePending(mapId);
    }

    /**
     * Only records that a newer revision exists; the actual request happens later when the map is
     * held or a frame shows it.
     */
    public static void markStale(int mapId, long revision) {
        if (REMOVED.contains(mapId))
            return;
        MapSnapshot snapshot = READY.get(mapId);
        if (snapshot != null && snapshot.revision() >= revision)
            return;
        REQUIRED_REVISIONS.merge(mapId, revision, Math::max);
        STALE.add(mapId);
    }

    /**
     * REMOVED is set before unloading so later packets for this id are ignored; if it was the map
     * being generated, generation ends and the server is told it is complete.
     */
    public static void removeMap(int mapId) {
        REMOVED.add(mapId);
        SUPPRESSED_FRAME_MAPS.remove(mapId);
        unloadMap(mapId);
        ClientMap3DMeshes.deleteAsset(mapId);
        if (generationActive && generationMapId == mapId) {
            generationActive = false;
            generationMapId = Integer.MIN_VALUE;
            generationTotalChunks = 0;
            ModNetwork.sendToServer(new Map3DGenerationCompleteC2SPacket());
        }
    }

    public static boolean isBlankLoading() {
        return blankLoading;
    }

    /**
     * A map that is stale but already has a snapshot and a built mesh does not report loading, so
     * the old view keeps showing.
     */
    public static boolean isLoading(int mapId) {
        return LOADING.contains(mapId)
                && (!READY.containsKey(mapId) || !ClientMap3DMeshes.isReady(mapId));
    }

    public static @Nullable MapSnapshot getReady(int mapId) {
        return READY.get(mapId);
    }

    /**
     * Returns false only when either client field checked below is null; suppressed maps still
     * record their visible tick but are neither touched in the access order nor requested.
     */
    public static boolean markFrameVisible(int mapId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.m_91403_() == null)
            return false;
        FRAME_VISIBLE_TICKS.put(mapId, clientTick);
        if (SUPPRESSED_FRAME_MAPS.contains(mapId))
            return true;

        touchMap(mapId);
        if (STALE.contains(mapId) || !READY.containsKey(mapId))
            requestFullSnapshot(mapId);
        return true;
    }

    /**
     * A null player or level, or a level change, resets all cached state before anything else runs
     * this tick.
     */
    public static void onClientTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            resetSession();
            return;
        }
        if (sessionLevel != minecraft.f_91073_) {
            resetSession();
            sessionLevel = minecraft.f_91073_;
        }
        clientTick++;

        // The main hand is used when it holds an initialized map; otherwise the offhand is used if
        // it holds one.
        ItemStack held = minecraft.f_91074_.m_21205_();
        if (!(held.m_41720_() instanceof Map3DItem) || !Map3DItem.isInitialized(held)) {
            ItemStack offhand = minecraft.f_91074_.m_21206_();
            if (offhand.m_41720_() instanceof Map3DItem && Map3DItem.isInitialized(offhand))
                held = offhand;
        }

        int heldMapId = held.m_41720_() instanceof Map3DItem && Map3DItem.isInitialized(held)
                ? Map3DItem.getMapId(held) : Integer.MIN_VALUE;
        if (heldMapId != Integer.MIN_VALUE)
            touchMap(heldMapId);
        // A request is sent when a map is first taken in hand or when the hand switches to another
        // initialized map; the throttle in requestFullSnapshot limits repeats.
        boolean holdingMapItem = held.m_41720_() instanceof Map3DItem;
        if (!holdingMapItem) {
            heldMapLastTick = false;
            lastHeldMapId = Integer.MIN_VALUE;
        } else if (heldMapId != Integer.MIN_VALUE && !heldMapLastTick) {
            lastHeldMapId = heldMapId;
            requestFullSnapshot(heldMapId);
        } else if (heldMapId != Integer.MIN_VALUE && heldMapId != lastHeldMapId) {
            if (lastHeldMapId != Integer.MIN_VALUE)
                requestFullSnapshot(heldMapId);
            lastHeldMapId = heldMapId;
        }
        heldMapLastTick = holdingMapItem;
        // Outside generation, a held map that is missing or stale and has no transfer running is
        // requested again, subject to the same throttle.
        if (!generationActive && heldMapId != Integer.MIN_VALUE
                && (STALE.contains(heldMapId) || !READY.containsKey(heldMapId))
                && !PENDING.containsKey(heldMapId))
            requestFullSnapshot(heldMapId);

        // Frames report every frame, so an entry stays visible if it was refreshed this tick or
        // the previous one; at tick 10 an entry from tick 9 is kept and one from tick 8 is
        // removed.
        Set<Integer> visibleFrameMaps = new HashSet<>();
        FRAME_VISIBLE_TICKS.entrySet().removeIf(entry -> {
            boolean expired = clientTick - entry.getValue() > 1L;
            if (!expired)
                visibleFrameMaps.add(entry.getKey());
            return expired;
        });
        // Every loaded frame is touched, even when not visible, so framed maps rank as recently
        // used during eviction.
        Set<Integer> loadedFrameMaps = loadedFrameMapIds(minecraft);
        loadedFrameMaps.forEach(ClientMap3DState::touchMap);
        ClientMap3DMeshes.setActiveMaps(heldMapId, visibleFrameMaps,
                generationActive ? generationMapId : Integer.MIN_VALUE);
        ClientMap3DMeshes.buildNext(ClientMap3DSettings.generationSpeed());
        if (heldMapId != Integer.MIN_VALUE && ClientMap3DMeshes.isReady(heldMapId))
            LOADING.remove(heldMapId);
        for (int mapId : visibleFrameMaps) {
            if (ClientMap3DMeshes.isReady(mapId))
                LOADING.remove(mapId);
        }
        // Generation ends when the generated map's mesh is ready, and the server is notified once.
        if (generationActive && generationMapId != Integer.MIN_VALUE && ClientMap3DMeshes.isReady(generationMapId)) {
            LOADING.remove(generationMapId);
            generationActive = false;
            generationMapId = Integer.MIN_VALUE;
            generationTotalChunks = 0;
            ModNetwork.sendToServer(new Map3DGenerationCompleteC2SPacket());
        }
        // Trimming runs last so the maps touched above this tick are the last to be evicted.
        trimLoadedMaps(heldMapId, loadedFrameMaps);
    }

    /**
     * Scans the level's entities for 3D map frames; a frame seen for the first time or now holding
     * a different map lifts suppression for that map so it can load again.
     */
    private static Set<Integer> loadedFrameMapIds(Minecraft minecraft) {
        Set<Integer> result = new HashSet<>();
        if (minecraft.f_91073_ == null)
            return result;
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof Map3DItemFrameEntity frame))
                continue;
            ItemStack stack = frame.m_31822_();
            if (stack.m_41720_() instanceof Map3DItem && Map3DItem.isInitialized(stack)) {
                int mapId = Map3DItem.getMapId(stack);
                Integer previousMapId = FRAME_MAP_IDS.put(frame.m_20148_(), mapId);
                if (previousMapId == null || previousMapId != mapId)
                    SUPPRESSED_FRAME_MAPS.remove(mapId);
                result.add(mapId);
            }
        }
        return result;
    }

    private static void touchMap(int mapId) {
        if (mapId != Integer.MIN_VALUE)
            ACCESS_ORDER.put(mapId, Boolean.TRUE);
    }

    /**
     * Evicts the least recently touched map that still has data, never the held map or the map
     * being generated; e.g. with limit 2, loaded maps 5, 3 and 7 touched in that order and 5 held,
     * map 3 goes. It stops when no candidate is left even if still over the limit.
     */
    private static void trimLoadedMaps(int heldMapId, Set<Integer> loadedFrameMaps) {
        while (loadedMapCount() > loadedMapLimit()) {
            Integer candidate = null;
            for (int mapId : ACCESS_ORDER.keySet()) {
                if (mapId == heldMapId)
                    continue;
                if (generationActive && mapId == generationMapId)
                    continue;
                if (READY.containsKey(mapId) || PENDING.containsKey(mapId)) {
                    candidate = mapId;
                    break;
                }
            }
            if (candidate == null)
                return;
            if (loadedFrameMaps.contains(candidate))
                SUPPRESSED_FRAME_MAPS.add(candidate);
            unloadMap(candidate);
        }
    }

    /**
     * Uses the union so a map that is both ready and pending counts once.
     */
    private static int loadedMapCount() {
        Set<Integer> loaded = new HashSet<>(READY.keySet());
        loaded.addAll(PENDING.keySet());
        return loaded.size();
    }

    /**
     * Clamps the configured value to 1..1000 whatever was stored.
     */
    public static int loadedMapLimit() {
        return Math.max(1, Math.min(1000, Map3DConfig.loadedMapLimit));
    }

    /**
     * Clearing suppression lets evicted framed maps load again under the new limit; trimming
     * happens on the next tick.
     */
    public static void setLoadedMapLimit(int limit) {
        Map3DConfig.loadedMapLimit = Math.max(1,
                Math.min(1000, limit));
        SUPPRESSED_FRAME_MAPS.clear();
    }

    /**
     * REMOVED and SUPPRESSED_FRAME_MAPS are left alone here, since callers manage them.
     */
    private static void unloadMap(int mapId) {
        PENDING.remove(mapId);
        READY.remove(mapId);
        DEFERRED_UPDATES.remove(mapId);
        LOADING.remove(mapId);
        STALE.remove(mapId);
        REQUIRED_REVISIONS.remove(mapId);
        FRAME_VISIBLE_TICKS.remove(mapId);
        REFRESH_REQUEST_TICKS.remove(mapId);
        LOAD_STARTED_NANOS.remove(mapId);
        SNAPSHOT_BYTES.remove(mapId);
        ACCESS_ORDER.remove(mapId);
        ClientMap3DMeshes.release(mapId);
    }

    public static boolean isGenerationActive() {
        return generationActive;
    }

    /**
     * Stops generation and shows the error for 100 ticks through hudStatus.
     */
    public static void rejectGeneration(String translationKey) {
        blankLoading = false;
        generationActive = false;
        generationMapId = Integer.MIN_VALUE;
        generationTotalChunks = 0;
        statusErrorKey = translationKey;
        statusErrorUntil = clientTick + 100L;
    }

    public static void showGenerationError(String translationKey) {
        statusErrorKey = translationKey;
        statusErrorUntil = clientTick + 100L;
    }

    /**
     * Priority is an unexpired error, then generation progress, then general loading; an expired
     * error is cleared here when it is read.
     */
    public static @Nullable Component hudStatus() {
        if (statusErrorKey != null) {
            if (clientTick <= statusErrorUntil)
                return Component.m_237115_(statusErrorKey);
            statusErrorKey = null;
        }
        if (generationActive) {
            int remaining = generationChunksLeft();
            if (remaining == 0)
                return Component.m_237115_("overlay.maps3d.map_3d.finishing");
            return Component.m_237110_("overlay.maps3d.map_3d.chunks_left", remaining);
        }
        if (!LOADING.isEmpty())
            return Component.m_237115_("overlay.maps3d.map_3d.loading");
        return null;
    }

    /**
     * Returns 0 outside generation or when no total is known.
     */
    public static int generationChunksLeft() {
        if (!generationActive || generationTotalChunks <= 0)
            return 0;
        // Until the server names the generated map, nothing has been built yet.
        if (generationMapId == Integer.MIN_VALUE)
            return generationTotalChunks;
        return ClientMap3DMeshes.remainingInitialChunks(generationMapId, generationTotalChunks);
    }

    /**
     * Skips removed maps and maps with a transfer running, and allows one request per 40 ticks,
     * e.g. a request at tick 100 blocks others until tick 140.
     */
    private static void requestFullSnapshot(int mapId) {
        if (REMOVED.contains(mapId) || PENDING.containsKey(mapId))
            return;
        Long lastRequest = REFRESH_REQUEST_TICKS.get(mapId);
        if (lastRequest != null && clientTick - lastRequest < 40L)
            return;
        // An up-to-date snapshot with a built mesh needs no request, so only its loading flag is
        // cleared.
        if (!STALE.contains(mapId) && READY.containsKey(mapId) && ClientMap3DMeshes.isReady(mapId)) {
            LOADING.remove(mapId);
            return;
        }
        // Show loading only while there is no ready snapshot with a built mesh.
        if (!READY.containsKey(mapId) || !ClientMap3DMeshes.isReady(mapId))
            LOADING.add(mapId);
        // Sends the held revision, or -1 when the client holds no snapshot.
        REFRESH_REQUEST_TICKS.put(mapId, clientTick);
        ModNetwork.sendToServer(new RequestMap3DRefreshC2SPacket(mapId,
                READY.containsKey(mapId) ? READY.get(mapId).revision() : -1L));
    }

    /**
     * Runs once all segments and the end marker are in; the decoding flag keeps a second call from
     * starting another decode.
     */
    private static void tryFinalizePending(int mapId) {
        Pending pending = PENDING.get(mapId);
        if (pending == null || !pending.receivedEnd || !pending.segmentsComplete() || pending.decoding)
            return;
        pending.decoding = true;
        CompletableFuture.supplyAsync(() -> {
            try {
                byte[] compressed = pending.joinSegments();
                // The IOException is wrapped so it travels through the future to the error branch
                // below.
                return Map3DSnapshotCodec.decode(compressed, pending.spec.height(), pending.spec.chunkCount());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }, DECODERS).whenComplete((states, error) -> Minecraft.m_91087_().execute(() -> {
            // Runs on the client thread; a Pending that has since been replaced or unloaded no
            // longer matches and its result is ignored.
            if (PENDING.get(mapId) != pending)
                return;
            // A failed decode drops the transfer and marks the map stale without requesting again
            // here.
            if (error != null) {
                PENDING.remove(mapId);
                STALE.add(mapId);
                return;
            }
            // A delta is only applied on top of the exact base revision; its decoded chunks
            // overwrite the base chunks with the same key.
            boolean partial = pending.spec.baseRevision() >= 0L;
            MapSnapshot previous = READY.get(mapId);
            Map<Long, int[]> merged = new LinkedHashMap<>();
            if (partial) {
                if (previous == null || previous.revision() != pending.spec.baseRevision()) {
                    PENDING.remove(mapId);
                    STALE.add(mapId);
                    return;
                }
                merged.putAll(previous.chunks());
            }
            merged.putAll(states);
            // Map.copyOf gives an unmodifiable map, but the int arrays inside are shared, which is
            // why applyBlockUpdates clones before writing.
            MapSnapshot ready = new MapSnapshot(pending.spec.mapId(), pending.spec.name(),
                    pending.spec.dimension(), pending.spec.startX(), pending.spec.startZ(),
                    pending.spec.areaChunks(), pending.spec.baseY(), pending.spec.height(),
                    pending.spec.centerX(), pending.spec.centerZ(), pending.spec.dynamic(),
                    pending.spec.revision(), Map.copyOf(merged));
            READY.put(mapId, ready);
            PENDING.remove(mapId);
            // Block updates buffered during the transfer land on the new snapshot; a full one is
            // meshed from it below, a delta's changed chunks are remeshed here.
            Map<Long, Integer> deferred = DEFERRED_UPDATES.remove(mapId);
            if (deferred != null && ready.dynamic())
                ready = applyBlockUpdates(ready, deferred.keySet().stream().mapToLong(Long::longValue).toArray(),
                        deferred.values().stream().mapToInt(Integer::intValue).toArray(), partial);
            if (!partial) {
                byte[] compressed = pending.joinSegments();
                SNAPSHOT_BYTES.put(mapId, compressed.length);
                ClientMap3DSnapshotCache.persist(mapId, compressed);
            }
            // A snapshot older than a revision demanded by markStale or begin is kept but stays
            // stale.
            if (ready.revision() >= REQUIRED_REVISIONS.getOrDefault(mapId, -1L)) {
                STALE.remove(mapId);
                REQUIRED_REVISIONS.remove(mapId);
            } else {
                STALE.add(mapId);
            }
            // A delta patches only the decoded chunks; a full snapshot starts a mesh build and
            // shows loading only when no earlier snapshot exists to display.
            if (partial) {
                ClientMap3DMeshes.updateChunks(ready, states.keySet());
                LOADING.remove(mapId);
            } else if (ClientMap3DMeshes.begin(ready)) {
                LOADING.remove(mapId);
            } else if (previous == null) {
                LOADING.add(mapId);
            }
        }));
    }

    /**
     * Packs x into the low 32 bits and z into the high 32; masking stops a negative x from filling
     * the high half, e.g. x -1, z 2 gives 0x00000002_FFFFFFFF.
     */
    private static long chunkKey(int x, int z) {
        return (x & 0xFFFF_FFFFL) | ((z & 0xFFFF_FFFFL) << 32);
    }

    /**
     * Copy-on-write: each touched chunk array is cloned once, so the previous snapshot's arrays
     * stay unchanged. Positions outside the box or in absent chunks are skipped, and only changed
     * chunks are remeshed.
     */
    private static MapSnapshot applyBlockUpdates(MapSnapshot snapshot, long[] positions, int[] stateIds, boolean updateMeshes) {
        Map<Long, int[]> chunks = new LinkedHashMap<>(snapshot.chunks());
        Set<Long> clonedChunks = new HashSet<>();
        Set<Long> changedChunks = new HashSet<>();
        for (int i = 0; i < positions.length; i++) {
            BlockPos pos = BlockPos.m_122022_(positions[i]);
            int localY = pos.m_123342_() - snapshot.baseY();
            // Arithmetic shift by 4 floors like floorDiv, so negative coordinates land in the
            // right chunk.
            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            if (localY < 0 || localY >= snapshot.height() ||
                    pos.m_123341_() < snapshot.startX() || pos.m_123343_() < snapshot.startZ() ||
                    pos.m_123341_() >= snapshot.startX() + snapshot.widthBlocks() ||
                    pos.m_123343_() >= snapshot.startZ() + snapshot.widthBlocks())
                continue;
            long chunk = chunkKey(chunkX, chunkZ);
            int[] states = chunks.get(chunk);
            if (states == null)
                continue;
            if (clonedChunks.add(chunk)) {
                states = states.clone();
                chunks.put(chunk, states);
            }
            int localX = Math.floorMod(pos.m_123341_(), 16);
            int localZ = Math.floorMod(pos.m_123343_(), 16);
            // Layout is y, then z, then x; localY 2, z 3, x 5 gives index (2*16+3)*16+5 = 565.
            states[(localY * 16 + localZ) * 16 + localX] = stateIds[i];
            changedChunks.add(chunk);
        }
        // When nothing changed the original snapshot is returned and READY is not written.
        if (changedChunks.isEmpty())
            return snapshot;

        MapSnapshot updated = new MapSnapshot(snapshot.mapId(), snapshot.name(), snapshot.dimension(),
                snapshot.startX(), snapshot.startZ(), snapshot.areaChunks(), snapshot.baseY(), snapshot.height(),
                snapshot.centerX(), snapshot.centerZ(), snapshot.dynamic(), snapshot.revision(), Map.copyOf(chunks));
        READY.put(snapshot.mapId(), updated);
        if (updateMeshes) {
            for (long chunk : changedChunks)
                ClientMap3DMeshes.updateChunk(updated, (int) chunk, (int) (chunk >> 32));
        }
        return updated;
    }

    /**
     * Unlike unloadMap this also clears REMOVED and frame tracking and restarts the tick counter.
     */
    private static void resetSession() {
        PENDING.clear();
        READY.clear();
        DEFERRED_UPDATES.clear();
        LOADING.clear();
        STALE.clear();
        REQUIRED_REVISIONS.clear();
        REMOVED.clear();
        SUPPRESSED_FRAME_MAPS.clear();
        FRAME_MAP_IDS.clear();
        FRAME_VISIBLE_TICKS.clear();
        REFRESH_REQUEST_TICKS.clear();
        LOAD_STARTED_NANOS.clear();
        SNAPSHOT_BYTES.clear();
        ACCESS_ORDER.clear();
        blankLoading = false;
        generationActive = false;
        generationMapId = Integer.MIN_VALUE;
        generationTotalChunks = 0;
        lastHeldMapId = Integer.MIN_VALUE;
        heldMapLastTick = false;
        clientTick = 0L;
        sessionLevel = null;
        statusErrorKey = null;
        statusErrorUntil = 0L;
        ClientMap3DMeshes.reset();
    }

    /**
     * Timing entries are removed even when debug output is off, so they do not remain after a
     * load; a missing snapshot size prints as 0.
     */
    static void onGpuReady(int mapId, long gpuBytes) {
        Long started = LOAD_STARTED_NANOS.remove(mapId);
        Integer snapshotBytes = SNAPSHOT_BYTES.remove(mapId);
        if (!Map3DConfig.DEBUG || started == null)
            return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null)
            return;
        double milliseconds = (System.nanoTime() - started) / 1_000_000.0;
        String message = String.format(Locale.ROOT,
                "3D Map #%d loaded in %.1f ms | snapshot: %s | GPU: %s",
                mapId, milliseconds, formatBytes(snapshotBytes == null ? 0 : snapshotBytes), formatBytes(gpuBytes));
        minecraft.f_91074_.m_5661_(Component.m_237113_(message), false);
    }

    /**
     * Below one MiB sizes print in KiB with one decimal, e.g. 1536 gives 1.5 KiB, and above that
     * in MiB with two.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L * 1024L)
            return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.2f MiB", bytes / 1_048_576.0);
    }

    /**
     * Segments are stored by index; the first accepted packet fixes the segment count, and packets
     * giving a different count are rejected.
     */
    private static final class Pending {
        final Map3DBeginS2CPacket spec;
        Map<Integer, byte[]> segments;
        int segmentCount;
        int receivedSegments;
        boolean receivedEnd;
        boolean decoding;

        Pending(Map3DBeginS2CPacket spec) {
            this.spec = spec;
        }

        /**
         * A repeated index returns true but is not counted again, e.g. with count 3 the indices 0,
         * 2, 2, 1 bring receivedSegments to 3.
         */
        boolean accept(Map3DChunkS2CPacket packet) {
            int count = packet.segmentCount();
            int index = packet.segmentIndex();
            if (count <= 0 || index < 0 || index >= count)
                return false;
            if (segments == null) {
                segments = new HashMap<>();
                segmentCount = count;
            } else if (segmentCount != count) {
                return false;
            }
            if (segments.get(index) == null) {
                segments.put(index, packet.data());
                receivedSegments++;
            }
            return true;
        }

        boolean segmentsComplete() {
            return segments != null && receivedSegments == segmentCount;
        }

        /**
         * Concatenates in index order; it is only called after segmentsComplete, so every index
         * from 0 to segmentCount-1 is present.
         */
        byte[] joinSegments() {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int i = 0; i < segmentCount; i++)
                output.writeBytes(segments.get(i));
            return output.toByteArray();
        }
    }

    /**
     * Chunks are keyed by chunkKey and each array is indexed as (y*16+z)*16+x, with y relative to
     * baseY.
     */
    public record MapSnapshot(int mapId, String name, ResourceLocation dimension, int startX, int startZ,
                               int areaChunks, int baseY, int height, double centerX, double centerZ,
                               boolean dynamic, long revision,
                               Map<Long, int[]> chunks) {
        public int widthBlocks() {
            return areaChunks * 16;
        }

        public int sourceStartChunkX() {
            return Math.floorDiv(startX, 16);
        }

        public int sourceStartChunkZ() {
            return Math.floorDiv(startZ, 16);
        }

        /**
         * startX need not fall on a chunk boundary, so the area can touch one extra chunk; startX
         * 8 with two chunks of width spans chunks 0 to 2, a count of 3.
         */
        public int sourceChunkCountX() {
            return Math.floorDiv(startX + widthBlocks() - 1, 16) - sourceStartChunkX() + 1;
        }

        public int sourceChunkCountZ() {
            return Math.floorDiv(startZ + widthBlocks() - 1, 16) - sourceStartChunkZ() + 1;
        }

        /**
         * Coordinates outside the box or in a chunk with no data return the default state of one
         * fixed block; otherwise the stored id is converted to a state.
         */
        public BlockState blockStateAtWorld(int worldX, int worldY, int worldZ) {
            int localY = worldY - baseY;
            if (localY < 0 || localY >= height ||
                    worldX < startX || worldZ < startZ ||
                    worldX >= startX + widthBlocks() || worldZ >= startZ + widthBlocks())
                return Blocks.f_50016_.m_49966_();
            int chunkX = Math.floorDiv(worldX, 16);
            int chunkZ = Math.floorDiv(worldZ, 16);
            int[] states = chunks.get(chunkKey(chunkX, chunkZ));
            if (states == null)
                return Blocks.f_50016_.m_49966_();
            int x = Math.floorMod(worldX, 16);
            int z = Math.floorMod(worldZ, 16);
            return Block.m_49803_(states[(localY * 16 + z) * 16 + x]);
        }
    }
}
