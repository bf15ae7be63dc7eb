/*
 * Creates, looks up, delivers and deletes 3D maps on the server. A map is resolved by area through
 * Map3DIndexSavedData: an existing map is reused, or a new one is allocated, saved and registered
 * with Map3DChunkUpdateTracker. Item stacks are tagged with the map's id and geometry. The
 * snapshot bytes are loaded or encoded on Map3DJobs and streamed to each player as a begin packet,
 * numbered chunk packets and an end packet. Concurrent requests for the same map share one load
 * through WAITERS, and removal clears the id from the index, inventories, item frames and storage.
 */
package com.garbemex.maps3d.map3d;

import com.garbemex.maps3d.entity.Map3DItemFrameEntity;
import com.garbemex.maps3d.items.Map3DItem;
import com.garbemex.maps3d.network.ModNetwork;
import com.garbemex.maps3d.network.packet.Map3DBeginS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DChunkS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DEndS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DRemovedS2CPacket;
import com.garbemex.maps3d.registry.ModItems;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Map3DService {
    private Map3DService() {}

    /**
     * Only acts for a server player holding a stack that is not yet initialized. It resolves a map
     * around the player's current X/Z, honouring the configured start position. If the stack's
     * check passes, the stack's name string becomes the map name.
     */
    public static void open(ServerLevel level, Player player, ItemStack stack) {
        if (!(player instanceof ServerPlayer serverPlayer) || Map3DItem.isInitialized(stack)) return;
        String requestedName = stack.m_41788_() ? stack.m_41786_().getString() : null;
        Resolution resolution = resolveOrCreate(level, serverPlayer, player.m_20183_().m_123341_(), player.m_20183_().m_123343_(),
                requestedName, true);
        initializeStack(stack, resolution.data());
        sendSnapshot(serverPlayer, resolution.data(), resolution.openedSources());
    }

    /**
     * Unlike open, this always anchors on the target block, ignores any configured start position
     * and hands back a fresh stack. The created flag tells the caller whether a new map was
     * allocated.
     */
    public static CommandMapResult getOrCreateAt(ServerPlayer player, BlockPos target) {
        ServerLevel level = player.m_284548_();
        Resolution resolution = resolveOrCreate(level, player, target.m_123341_(), target.m_123343_(), null, false);
        ItemStack stack = new ItemStack(ModItems.map3D());
        initializeStack(stack, resolution.data());
        sendSnapshot(player, resolution.data(), resolution.openedSources());
        return new CommandMapResult(stack, resolution.data(), resolution.created());
    }

    /**
     * Index entries whose dimension is not loaded, or whose data cannot be read, are skipped
     * silently, so the list can be shorter than mapIds.
     */
    public static List<Map3DSavedData> listMaps(MinecraftServer server) {
        List<Map3DSavedData> maps = new ArrayList<>();
        Map3DIndexSavedData index = Map3DIndexSavedData.get(server.m_129783_());
        for (Map3DIndexSavedData.MapReference reference : index.maps()) {
            ServerLevel level = level(server, reference.dimension());
            if (level == null) continue;
            Map3DSavedData data = Map3DSavedData.get(level, reference.id());
            if (data != null) maps.add(data);
        }
        return maps;
    }

    /**
     * Returns every indexed id, including maps whose dimension is not currently loaded.
     */
    public static List<Integer> mapIds(MinecraftServer server) {
        return Map3DIndexSavedData.get(server.m_129783_()).maps().stream()
                .map(Map3DIndexSavedData.MapReference::id).toList();
    }

    /**
     * Returns null when the id is not indexed, its dimension is not loaded, or no saved data
     * exists.
     */
    @Nullable
    public static Map3DSavedData getMap(MinecraftServer server, int mapId) {
        Map3DIndexSavedData index = Map3DIndexSavedData.get(server.m_129783_());
        ResourceLocation dimension = index.dimension(mapId);
        ServerLevel level = dimension == null ? null : level(server, dimension);
        return level == null ? null : Map3DSavedData.get(level, mapId);
    }

    public static ItemStack createStack(Map3DSavedData data) {
        ItemStack stack = new ItemStack(ModItems.map3D());
        initializeStack(stack, data);
        return stack;
    }

    /**
     * The dimension and cached data are looked up before index.remove, because the index entry is
     * gone afterwards. Returns false without side effects when the id is unknown or the index
     * refuses removal.
     */
    public static boolean removeMap(MinecraftServer server, int mapId) {
        Map3DIndexSavedData index = Map3DIndexSavedData.get(server.m_129783_());
        ResourceLocation dimension = index.dimension(mapId);
        ServerLevel mapLevel = dimension == null ? null : level(server, dimension);
        Map3DSavedData cachedData = mapLevel == null ? null : Map3DSavedData.get(mapLevel, mapId);
        if (dimension == null || !index.remove(mapId)) return false;
        Map3DChunkUpdateTracker.onMapRemoved(dimension, mapId);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            clearPlayerMap(player, mapId);
            ModNetwork.sendToPlayer(player, new Map3DRemovedS2CPacket(mapId));
        }
        for (ServerLevel loadedLevel : server.m_129785_()) {
            for (Entity entity : loadedLevel.m_8583_()) {
                if (!(entity instanceof Map3DItemFrameEntity frame)) continue;
                // The frame's stack is worked on as a separate stack and written back only when
                // clearMap reports that it changed something.
                ItemStack framed = frame.m_31822_().m_41777_();
                if (Map3DItem.clearMap(framed, mapId)) frame.m_31789_(framed, true);
            }
        }
        // Storage is deleted immediately, and again in a job queued for the same data. Any job
        // already submitted for this map therefore gets its output removed when the queued delete
        // runs after it.
        if (mapLevel != null) {
            if (cachedData != null) cachedData.m_77760_(false);
            Map3DSavedData.deleteFile(mapLevel, mapId);
            Map3DStaticStorage.delete(mapLevel, mapId);
            if (cachedData != null) {
                Map3DJobs.submit(cachedData, () -> {
                    Map3DStaticStorage.delete(mapLevel, mapId);
                    return null;
                });
            }
        }
        return true;
    }

    /**
     * Clears the id from every inventory slot and every menu slot, calling the slot hook only when
     * a slot actually changed, and also from the menu's extra stack. Both menus are then updated
     * so the client sees the cleared items.
     */
    private static void clearPlayerMap(ServerPlayer player, int mapId) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            Map3DItem.clearMap(player.m_150109_().m_8020_(slot), mapId);
        }
        for (Slot slot : player.f_36096_.f_38839_) {
            if (Map3DItem.clearMap(slot.m_7993_(), mapId)) slot.m_6654_();
        }
        Map3DItem.clearMap(player.f_36096_.m_142621_(), mapId);
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
    }

    /**
     * Finds the map stack from two player stacks in turn, then from a nearby frame; it gives up if
     * none carries the id. A client whose revision matches the current snapshot revision gets only
     * a begin packet with chunk count 0, so it keeps its copy. Otherwise a full snapshot is sent.
     */
    public static void refreshFromHeld(ServerPlayer player, int requestedMapId, long revision) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof Map3DItem) || Map3DItem.getMapId(stack) != requestedMapId) {
            stack = player.m_21206_();
        }
        if (!(stack.m_41720_() instanceof Map3DItem) || Map3DItem.getMapId(stack) != requestedMapId) {
            stack = findNearbyFramedMap(player, requestedMapId);
            if (stack.m_41619_()) return;
        }
        // A map deleted from the index is cleared from the found stack, and the client is told to
        // drop it, instead of being resolved.
        if (!Map3DIndexSavedData.get(player.m_284548_()).contains(requestedMapId)) {
            Map3DItem.clearMap(stack, requestedMapId);
            ModNetwork.sendToPlayer(player, new Map3DRemovedS2CPacket(requestedMapId));
            player.f_36096_.m_38946_();
            return;
        }
        Map3DSavedData data = resolve(player, stack);
        if (data == null) return;
        initializeStack(stack, data);
        Map3DChunkUpdateTracker.subscribe(player, data);
        if (revision != data.snapshotRevision()) {
            sendSnapshot(player, data, null);
            return;
        }
        ModNetwork.sendToPlayer(player, new Map3DBeginS2CPacket(data.id(), data.name(), data.dimension(),
                data.startX(), data.startZ(), data.areaChunks(), data.baseY(), data.height(), data.centerX(),
                data.centerZ(), data.dynamic(), data.snapshotRevision(), revision, 0));
    }

    /**
     * Returns the first frame in the search result whose item is a map with this id, or the empty
     * stack. The returned stack is the frame's own stack, so callers that retag it change the
     * framed item.
     */
    static ItemStack findNearbyFramedMap(ServerPlayer player, int requestedMapId) {
        for (Map3DItemFrameEntity frame : player.m_284548_().m_45976_(
                Map3DItemFrameEntity.class, player.m_20191_().m_82400_(96.0))) {
            ItemStack framed = frame.m_31822_();
            if (framed.m_41720_() instanceof Map3DItem && Map3DItem.getMapId(framed) == requestedMapId) {
                return framed;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Returns null unless the stack's stored dimension matches the index's dimension for the id,
     * that level is loaded, and the loaded data reports the same dimension. A stale or mismatched
     * stack is therefore ignored.
     */
    private static Map3DSavedData resolve(ServerPlayer player, ItemStack stack) {
        ResourceLocation dimensionId = Map3DItem.getDimension(stack);
        if (dimensionId == null) return null;
        Map3DIndexSavedData index = Map3DIndexSavedData.get(player.m_284548_());
        if (!dimensionId.equals(index.dimension(Map3DItem.getMapId(stack)))) return null;
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        ServerLevel mapLevel = player.f_8924_.m_129880_(key);
        if (mapLevel == null) return null;
        Map3DSavedData data = Map3DSavedData.get(mapLevel, Map3DItem.getMapId(stack));
        return data != null && data.dimension().equals(dimensionId) ? data : null;
    }

    @Nullable
    private static ServerLevel level(MinecraftServer server, ResourceLocation dimension) {
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dimension);
        return server.m_129880_(key);
    }

    /**
     * Maps a map whose snapshot load is in flight to the UUIDs of players waiting for it. It is
     * read and written only on the server thread: sendSnapshot adds to it, and the completion
     * callback runs through the server executor.
     */
    private static final java.util.Map<Map3DSavedData, Set<UUID>> WAITERS = new HashMap<>();

    /**
     * openedSources, when non-null, lets the chunk states be captured now on the calling thread,
     * so the job can encode them without reading the world again. Subscription happens before the
     * waiter check, so a player joining an in-flight load still gets live updates.
     */
    private static void sendSnapshot(ServerPlayer player, Map3DSavedData data,
                                     java.util.List<Map3DChunkReader.ChunkView> openedSources) {
        ServerLevel level = level(player.f_8924_, data.dimension());
        if (level == null) return;
        Map3DChunkUpdateTracker.register(data);
        Map3DChunkUpdateTracker.subscribe(player, data);
        Set<UUID> waiters = WAITERS.get(data);
        if (waiters != null) {
            waiters.add(player.m_20148_());
            return;
        }
        waiters = new HashSet<>();
        waiters.add(player.m_20148_());
        WAITERS.put(data, waiters);
        java.util.Map<Long, int[]> captured = new java.util.LinkedHashMap<>();
        if (openedSources != null) {
            for (Map3DChunkReader.ChunkView chunk : openedSources) {
                captured.put(net.minecraft.world.level.ChunkPos.m_45589_(chunk.chunkX(), chunk.chunkZ()),
                        Map3DChunkReader.captureStates(chunk, data.baseY(), data.height()));
            }
        }
        // The job prefers stored bytes. Only when nothing is stored and states were captured does
        // it encode them and persist them, as dynamic data with the current revision or as a
        // static snapshot. With nothing stored and nothing captured, it returns a snapshot whose
        // bytes are null.
        Map3DJobs.submit(data, () -> {
            try {
                Map3DStaticStorage.Snapshot stored = Map3DStaticStorage.read(level, data);
                if (stored.bytes() != null) return stored;
                if (captured.isEmpty()) return stored;
                byte[] bytes = Map3DSnapshotCodec.encodeStates(captured, data.height());
                if (data.dynamic()) Map3DStaticStorage.writeDynamic(level, data.id(), data.snapshotRevision(), bytes);
                else Map3DStaticStorage.writeSnapshot(level, data.id(), bytes);
                return new Map3DStaticStorage.Snapshot(data.snapshotRevision(), bytes);
            } catch (java.io.IOException exception) {
                throw new java.io.UncheckedIOException(exception);
            }
        }).whenComplete((stored, error) -> player.f_8924_.execute(() -> {
            Set<UUID> recipients = WAITERS.remove(data);
            if (recipients == null) return;
            // If the map was removed or replaced while the job ran, the storage just written is
            // deleted and nobody is served.
            if (getMap(player.f_8924_, data.id()) != data) {
                Map3DStaticStorage.delete(level, data.id());
                return;
            }
            if (error != null) {
                LogUtils.getLogger().warn("Could not load 3D map {}", data.id(), error);
                return;
            }
            // No bytes and no captured states means the area is read now, and each waiting player
            // re-enters sendSnapshot with those sources. The first player starts a new job that
            // encodes them, and the rest join its waiter set.
            if (stored.bytes() == null) {
                java.util.List<Map3DChunkReader.ChunkView> sources = Map3DChunkReader.readBlockArea(
                        level, data.startX(), data.startZ(), data.widthBlocks());
                for (UUID id : recipients) {
                    ServerPlayer recipient = player.f_8924_.m_6846_().m_11259_(id);
                    if (recipient != null) sendSnapshot(recipient, data, sources);
                }
                return;
            }
            // The stored revision is adopted before delivery. Baseline revision -1 marks the
            // delivery as a full snapshot, not a delta.
            data.setSnapshotRevision(stored.revision());
            for (UUID id : recipients) {
                ServerPlayer recipient = player.f_8924_.m_6846_().m_11259_(id);
                if (recipient != null) {
                    deliverSnapshot(recipient, data, stored.bytes(), stored.revision(), -1L,
                            data.sourceChunkCountX() * data.sourceChunkCountZ());
                }
            }
        }));
    }

    /**
     * Sends the begin packet, then the snapshot split into segments of at most 524288 bytes, each
     * tagged with its index and the total, then the end packet.
     */
    static void deliverSnapshot(ServerPlayer player, Map3DSavedData data, byte[] snapshot,
                                long revision, long baseRevision, int chunkCount) {
        ModNetwork.sendToPlayer(player, new Map3DBeginS2CPacket(data.id(), data.name(), data.dimension(), data.startX(), data.startZ(), data.areaChunks(),
                data.baseY(), data.height(), data.centerX(), data.centerZ(), data.dynamic(),
                revision, baseRevision, chunkCount));
        // Ceiling division with a minimum of one segment. For example, 1,200,000 bytes gives
        // (1,200,000 + 524,287) / 524,288 = 3 segments: [0, 524288), [524288, 1048576) and
        // [1048576, 1200000). An empty snapshot still sends one empty segment.
        int segmentCount = Math.max(1,
                (snapshot.length + Map3DChunkS2CPacket.SEGMENT_BYTES - 1) / Map3DChunkS2CPacket.SEGMENT_BYTES);
        for (int segment = 0; segment < segmentCount; segment++) {
            int from = segment * Map3DChunkS2CPacket.SEGMENT_BYTES;
            int to = Math.min(snapshot.length, from + Map3DChunkS2CPacket.SEGMENT_BYTES);
            ModNetwork.sendToPlayer(player, new Map3DChunkS2CPacket(data.id(), segment, segmentCount,
                    java.util.Arrays.copyOfRange(snapshot, from, to)));
        }
        ModNetwork.sendToPlayer(player, new Map3DEndS2CPacket(data.id()));
    }

    /**
     * Waits for queued jobs before clearing WAITERS, so no completion arrives after the clear.
     * Otherwise the static map would keep stale entries into the next server start.
     */
    static void onServerStopped() {
        Map3DJobs.awaitIdle();
        WAITERS.clear();
    }

    /**
     * Writes the id, dimension, grid size, capture height and baseline into the stack's tag,
     * overwriting earlier values. refreshFromHeld calls it again to resync stacks.
     */
    private static void initializeStack(ItemStack stack, Map3DSavedData data) {
        stack.m_41784_().m_128405_(Map3DItem.MAP_ID_TAG, data.id());
        stack.m_41784_().m_128359_(Map3DItem.DIMENSION_TAG, data.dimension().toString());
        stack.m_41784_().m_128405_(Map3DItem.GRID_CHUNKS_TAG, data.areaChunks());
        stack.m_41784_().m_128405_(Map3DItem.CAPTURE_HEIGHT_TAG, data.height());
        stack.m_41784_().m_128405_(Map3DItem.BASE_Y_TAG, data.baseY());
    }

    /**
     * All geometry comes from the player's Map3DSettings. The configured start is used only when
     * the caller allows it and the player has set one; otherwise each axis is aligned
     * automatically from the target coordinate.
     */
    private static Resolution resolveOrCreate(ServerLevel level, ServerPlayer player, int targetX, int targetZ,
                                              @Nullable String requestedName, boolean useConfiguredPosition) {
        int areaChunks = Map3DSettings.gridChunks(player);
        int captureHeight = Map3DSettings.captureHeight(player);
        boolean dynamic = Map3DSettings.dynamic(player);
        boolean fixedBaseline = Map3DSettings.hasFixedBaseline(player);
        int configuredBaseline = Map3DSettings.baseline(player);
        int startX, startZ;
        if (useConfiguredPosition && Map3DSettings.positioned(player)) {
            startX = Map3DSettings.startX(player);
            startZ = Map3DSettings.startZ(player);
        } else {
            startX = Map3DAlignment.automaticStart(targetX, areaChunks);
            startZ = Map3DAlignment.automaticStart(targetZ, areaChunks);
        }
        return resolveArea(level, startX, startZ, areaChunks, captureHeight, fixedBaseline,
                configuredBaseline, dynamic, requestedName);
    }

    /**
     * Reuses a map only when the area key is indexed and the stored data still matches dimension,
     * start, size, height and dynamic flag; reuse returns no sources. Otherwise it allocates a new
     * id, reads the area's chunks and takes either the fixed baseline or a baseline found from
     * those chunks. It then names, saves, indexes and registers the map, returning the read chunks
     * for the first snapshot.
     */
    private static Resolution resolveArea(ServerLevel level, int startX, int startZ, int areaChunks,
                                          int captureHeight, boolean fixedBaseline, int configuredBaseline,
                                          boolean dynamic,
                                          @Nullable String requestedName) {
        int widthBlocks = areaChunks * 16;
        Map3DIndexSavedData index = Map3DIndexSavedData.get(level);
        // The dynamic suffix keeps a static map and a dynamic map of the same area under different
        // keys.
        String areaKey = areaKey(level.m_46472_().m_135782_(), startX, startZ,
                areaChunks, captureHeight, fixedBaseline, configuredBaseline) + (dynamic ? "|dynamic" : "");
        Integer existingId = index.findArea(areaKey);
        if (existingId != null) {
            Map3DSavedData existing = Map3DSavedData.get(level, existingId);
            if (matches(existing, level.m_46472_().m_135782_(), startX, startZ, areaChunks, captureHeight)
                    && existing.dynamic() == dynamic) {
                return new Resolution(existing, false, null);
            }
        }
        int id = index.allocate();
        java.util.List<Map3DChunkReader.ChunkView> openedSources = Map3DChunkReader.readBlockArea(
                level, startX, startZ, widthBlocks);
        int baseY = fixedBaseline ? configuredBaseline
                : Map3DChunkReader.findVisibleBaseline(level, openedSources, startX, startZ, widthBlocks);
        String name = requestedName != null ? requestedName : "3D Map #" + id;
        Map3DSavedData data = Map3DSavedData.create(id, name, level.m_46472_().m_135782_(),
                startX, startZ, areaChunks, baseY, captureHeight, level.m_46467_(), dynamic);
        level.m_8895_().m_164855_(Map3DSavedData.fileName(id), data);
        index.assignArea(areaKey, id, level.m_46472_().m_135782_());
        Map3DChunkUpdateTracker.register(data);
        return new Resolution(data, true, openedSources);
    }

    /**
     * Always uses height 256 and a fixed baseline. It reads the chunks itself when an existing map
     * was reused, and writes storage only if none exists. The future completes with the map data
     * once the write job finishes.
     */
    static java.util.concurrent.CompletableFuture<Map3DSavedData> generateDebugTile(
            net.minecraft.server.level.ServerLevel level, int startX, int startZ,
            int chunks, int baseline, boolean dynamic) {
        Resolution resolution = resolveArea(level, startX, startZ, chunks, 256, true, baseline, dynamic, null);
        Map3DSavedData data = resolution.data();
        java.util.List<Map3DChunkReader.ChunkView> sources = resolution.openedSources();
        if (sources == null) {
            sources = Map3DChunkReader.readBlockArea(level, startX, startZ, chunks * 16);
        }
        java.util.Map<Long, int[]> captured = new java.util.LinkedHashMap<>();
        for (Map3DChunkReader.ChunkView chunk : sources) {
            captured.put(net.minecraft.world.level.ChunkPos.m_45589_(chunk.chunkX(), chunk.chunkZ()),
                    Map3DChunkReader.captureStates(chunk, baseline, 256));
        }
        return Map3DJobs.submit(data, () -> {
            try {
                if (Map3DStaticStorage.read(level, data).bytes() == null) {
                    byte[] bytes = Map3DSnapshotCodec.encodeStates(captured, data.height());
                    if (dynamic) Map3DStaticStorage.writeDynamic(level, data.id(), data.snapshotRevision(), bytes);
                    else Map3DStaticStorage.writeSnapshot(level, data.id(), bytes);
                }
                return data;
            } catch (java.io.IOException exception) {
                throw new java.io.UncheckedIOException(exception);
            }
        });
    }

    private static boolean matches(Map3DSavedData data, ResourceLocation dimension,
                                   int startX, int startZ, int areaChunks, int height) {
        return data != null && data.dimension().equals(dimension)
                && data.startX() == startX && data.startZ() == startZ
                && data.areaChunks() == areaChunks && data.height() == height;
    }

    /**
     * Start coordinates come last, and an automatic baseline is keyed as "auto". For example,
     * dimension d with 4 chunks, height 256, auto baseline and start (0, 64) gives
     * "d|4|256|auto|0|64".
     */
    private static String areaKey(ResourceLocation dimension, int startX, int startZ,
                                  int areaChunks, int height, boolean fixedBaseline,
                                  int baseline) {
        String baselineKey = fixedBaseline ? Integer.toString(baseline) : "auto";
        return dimension + "|" + areaChunks + "|" + height + "|" + baselineKey + "|"
                + startX + "|" + startZ;
    }

    public record CommandMapResult(ItemStack stack, Map3DSavedData data, boolean created) {}
    private record Resolution(Map3DSavedData data, boolean created,
                             @Nullable java.util.List<Map3DChunkReader.ChunkView> openedSources) {}
}
