/*
 * Builds, caches and draws GPU meshes for 3D map snapshots on the client. begin registers a
 * snapshot and queues a full build, and buildNext, called repeatedly from the thread that owns the
 * static state, advances at most four pending builds. Each build runs in stages: pool workers
 * tessellate 16-by-16 tiles into per-layer vertex buffers, the calling thread merges per-tile
 * geometry with the previous asset, a worker may compact whole layers, and then a few layers are
 * uploaded into VertexBuffers per call. Dynamic maps keep per-tile byte ranges, so updateChunks
 * can mark only the nearby tiles dirty and rebuild just those. The static maps and ids are plain
 * collections that the workers never touch; workers share only a build's atomics, tile array and
 * snapshot world.
 */
package com.garbemex.maps3d.client.map3d;

import com.garbemex.maps3d.mixin.BufferBuilderMap3DAccessor;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelResource;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

final class ClientMap3DMeshes {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Unit offsets ordered -X, +X, -Y, +Y, -Z, +Z. This order is not Direction's ordinal order, so
     * these rows must never index a visibleFaces array.
     */
    private static final int[][] FACE_DIRECTIONS = {
            {-1, 0, 0}, {1, 0, 0},
            {0, -1, 0}, {0, 1, 0},
            {0, 0, -1}, {0, 0, 1}
    };
    /**
     * Entries stay until release or reset removes them, so an id keeps its finished asset across
     * begin calls.
     */
    private static final Map<Integer, AssetCache> CACHES = new LinkedHashMap<>();
    /**
     * buildNext returns at once when this is empty. A map leaves it only after its build finishes
     * with no dirty tiles left.
     */
    private static final Set<Integer> QUEUED_MAPS = new LinkedHashSet<>();
    /**
     * One less than the processor count, clamped to 1..4: 8 cores give 4, 3 cores give 2, and 1
     * core gives max(1, 0) = 1.
     */
    private static final int MESH_WORKERS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
    private static final ExecutorService MESH_EXECUTOR = Executors.newFixedThreadPool(MESH_WORKERS, runnable -> {
        Thread thread = new Thread(runnable, "3D Map mesh worker");
        // Daemon threads, so a running mesh build does not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Integer.MIN_VALUE means no map. buildNext still adds it to its candidate set, but CACHES.get
     * then finds nothing unless a map really uses that id.
     */
    private static int activeHeldMapId = Integer.MIN_VALUE;
    // The map being generated; its build gets the requested worker count instead of one worker.
    private static int activeGenerationMapId = Integer.MIN_VALUE;
    /**
     * Always an immutable copy, replaced as a whole by setActiveMaps.
     */
    private static Set<Integer> activeFrameMapIds = Set.of();

    private ClientMap3DMeshes() {}

    /**
     * Returns true when a finished asset exists and can be drawn, and false when a fresh full
     * build has just been queued. It reports the GPU size to ClientMap3DState on every call for a
     * ready map.
     */
    static boolean begin(ClientMap3DState.MapSnapshot snapshot) {
        AssetCache cache = CACHES.computeIfAbsent(snapshot.mapId(), ignored -> new AssetCache());
        if (cache.ready != null) {
            // Static snapshots are never rebuilt once ready. A dynamic one is rebuilt only when
            // its revision differs from the last snapshot seen.
            if (snapshot.dynamic() && (cache.latest == null || cache.latest.revision() != snapshot.revision())) {
                QUEUED_MAPS.add(snapshot.mapId());
                cache.latest = snapshot;
                // Marks every tile dirty, for example tiles 0..63 when areaChunks is 8. The old
                // asset keeps rendering until the incremental rebuild replaces its layers.
                for (int tile = 0; tile < snapshot.areaChunks() * snapshot.areaChunks(); tile++)
                    cache.dirty.add(tile);
            }
            ClientMap3DState.onGpuReady(snapshot.mapId(), cache.ready.gpuBytes);
            return true;
        }
        // With no ready asset, an in-flight build is cancelled and thrown away, so this always
        // starts again from tile 0.
        closePending(cache);
        ClientMap3DSnapshotCache.deleteLegacyModel(snapshot.mapId());
        cache.latest = snapshot;
        // A null previous asset makes this a full build: merging starts from empty geometry, and
        // worker buffers are uploaded without compaction.
        cache.pending = new PendingBuild(snapshot, allTiles(snapshot), null);
        QUEUED_MAPS.add(snapshot.mapId());
        return false;
    }

    /**
     * generationWorkers is the worker count for the generation map only. Every other map builds
     * with one worker.
     */
    static void buildNext(int generationWorkers) {
        if (QUEUED_MAPS.isEmpty()) return;

        // Candidates in priority order: the generation map, the held map, the framed maps, then
        // queued maps whose workers are already running. At most four pending builds advance per call.
        LinkedHashSet<Integer> active = new LinkedHashSet<>();
        // The LinkedHashSet removes duplicates while keeping priority order, so a map that is both
        // held and framed counts once.
        active.add(activeGenerationMapId);
        active.add(activeHeldMapId);
        active.addAll(activeFrameMapIds);
        // Maps whose workers have already started are added even when they are no longer visible,
        // so their futures are still collected and their results do not sit unused.
        for (int id : QUEUED_MAPS) {
            AssetCache cache = CACHES.get(id);
            if (cache != null && cache.pending != null && cache.pending.workerFutures != null)
                active.add(id);
        }

        int processing = 0;
        for (int mapId : active) {
            AssetCache cache = CACHES.get(mapId);
            if (cache == null) continue;
            // Tiles that became dirty while no build was running become one incremental build over
            // the sorted tile indices, with the current asset as the base. Changes that arrive
            // during a build wait in dirty for the next one.
            if (cache.pending == null && !cache.dirty.isEmpty()) {
                cache.pending = new PendingBuild(cache.latest,
                        cache.dirty.stream().mapToInt(Integer::intValue).sorted().toArray(),
                        cache.ready);
                cache.dirty.clear();
            }
            if (cache.pending == null) continue;
            // Counts only maps that have a pending build: the first four pass with counts 0 to 3,
            // and the fifth breaks the loop.
            if (processing++ >= 4) break;
            PendingBuild pending = cache.pending;
            // startWorkers does nothing after the first call, so calling it every frame is
            // harmless.
            pending.startWorkers(mapId == activeGenerationMapId ? generationWorkers : 1);
            if (pending.collectWorkerResults()) {
                // Upload up to eight layers, stopping early after a 2 ms budget.
                long deadline = System.nanoTime() + 2_000_000L;
                // The budget is checked only after an upload, so at least one layer goes up per
                // call even when that upload alone takes more than 2 ms.
                for (int upload = 0; upload < 8 && !pending.isComplete(); upload++) {
                    pending.uploadNextLayer();
                    if (System.nanoTime() >= deadline) break;
                }
            }
            if (!pending.isComplete()) continue;
            StaticAsset built = pending.finish();
            // The first build becomes the asset. Later builds swap only their layers into the
            // existing asset, so the map stays visible throughout.
            if (cache.ready == null) cache.ready = built;
            else cache.ready.replace(built);
            ClientMap3DState.onGpuReady(mapId, cache.ready.gpuBytes);
            cache.pending = null;
            // Keep the map queued while further chunk changes are waiting.
            if (cache.dirty.isEmpty()) QUEUED_MAPS.remove(mapId);
        }
    }

    /**
     * Tile index is z * areaChunks + x, the same layout that tessellateChunk decodes.
     */
    private static int[] allTiles(ClientMap3DState.MapSnapshot snapshot) {
        return IntStream.range(0, snapshot.areaChunks() * snapshot.areaChunks()).toArray();
    }

    static void setActiveMaps(int heldMapId, Set<Integer> frameMapIds, int generationMapId) {
        activeHeldMapId = heldMapId;
        activeFrameMapIds = Set.copyOf(frameMapIds);
        activeGenerationMapId = generationMapId;
    }

    static void updateChunk(ClientMap3DState.MapSnapshot snapshot, int chunkX, int chunkZ) {
        // Packs the chunk coordinates into the long that updateChunks unpacks, with the low 32
        // bits as X and the high 32 bits as Z.
        updateChunks(snapshot, Set.of(ChunkPos.m_45589_(chunkX, chunkZ)));
    }

    /**
     * Static maps ignore chunk changes. A dynamic map with no cache entry falls back to a full
     * begin.
     */
    static void updateChunks(ClientMap3DState.MapSnapshot snapshot, Set<Long> chunks) {
        if (!snapshot.dynamic()) return;
        AssetCache cache = CACHES.get(snapshot.mapId());
        if (cache == null) {
            begin(snapshot);
            return;
        }
        cache.latest = snapshot;
        QUEUED_MAPS.add(snapshot.mapId());
        for (long chunk : chunks) {
            // Each chunk is widened by 2 blocks on every side, matching the two-block depth of the
            // enclosure test, before it is converted to tile columns. With startX 0 and chunk X 1,
            // blocks 14..33 give tiles floorDiv(14,16) = 0 to floorDiv(33,16) = 2.
            int minX = Math.floorDiv((int) chunk * 16 - snapshot.startX() - 2, 16);
            int minZ = Math.floorDiv((int) (chunk >> 32) * 16 - snapshot.startZ() - 2, 16);
            int maxX = Math.floorDiv((int) chunk * 16 + 17 - snapshot.startX(), 16);
            int maxZ = Math.floorDiv((int) (chunk >> 32) * 16 + 17 - snapshot.startZ(), 16);
            // Clamped to the map area, so chunks wholly outside it mark nothing.
            for (int z = Math.max(0, minZ); z <= Math.min(snapshot.areaChunks() - 1, maxZ); z++) {
                for (int x = Math.max(0, minX); x <= Math.min(snapshot.areaChunks() - 1, maxX); x++) {
                    cache.dirty.add(z * snapshot.areaChunks() + x);
                }
            }
        }
    }

    static boolean isReady(int mapId) {
        AssetCache cache = CACHES.get(mapId);
        return cache != null && cache.ready != null;
    }

    /**
     * While a build is pending, it reports the full area minus the tiles finished so far. It
     * returns 0 once an asset is ready and nothing is pending, and fallbackTotal when nothing is
     * known about the map.
     */
    static int remainingInitialChunks(int mapId, int fallbackTotal) {
        AssetCache cache = CACHES.get(mapId);
        if (cache != null && cache.pending != null) {
            int total = cache.pending.snapshot.areaChunks() * cache.pending.snapshot.areaChunks();
            return Math.max(0, total - cache.pending.completedChunks.get());
        }
        return cache != null && cache.ready != null ? 0 : fallbackTotal;
    }

    static void render(int mapId, PoseStack pose) {
        AssetCache cache = CACHES.get(mapId);
        // Mip level 0 draws with the atlas left untouched.
        if (cache != null && cache.ready != null) cache.ready.render(pose, 0);
    }

    static void renderWithMip(int mapId, PoseStack pose, int mipLevel) {
        AssetCache cache = CACHES.get(mapId);
        if (cache != null && cache.ready != null) cache.ready.render(pose, mipLevel);
    }

    /**
     * Frees every build and GPU buffer, then restores the no-map sentinels.
     */
    static void reset() {
        CACHES.values().forEach(cache -> {
            closePending(cache);
            if (cache.ready != null) cache.ready.close();
        });
        CACHES.clear();
        QUEUED_MAPS.clear();
        activeHeldMapId = Integer.MIN_VALUE;
        activeGenerationMapId = Integer.MIN_VALUE;
        activeFrameMapIds = Set.of();
    }

    /**
     * The id is dequeued first, so buildNext will not look for a cache entry that is about to be
     * removed.
     */
    static void release(int mapId) {
        QUEUED_MAPS.remove(mapId);
        AssetCache cache = CACHES.remove(mapId);
        if (cache == null) return;
        closePending(cache);
        if (cache.ready != null) cache.ready.close();
    }

    static void deleteAsset(int mapId) {
        Path directory = assetDirectory(mapId);
        if (!Files.exists(directory)) return;
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse path order visits children before their parent, so each directory is already
            // empty when it is deleted. An IOException stops the walk and is only logged, which
            // can leave part of the tree behind.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        } catch (IOException exception) {
            LOGGER.warn("Could not delete client cache for 3D map {}", mapId, exception);
        }
    }

    private static void closePending(AssetCache cache) {
        if (cache.pending != null) {
            cache.pending.close();
            cache.pending = null;
        }
    }

    /**
     * ready is the asset being drawn, pending is the build in flight, latest is the newest
     * snapshot seen, and dirty holds tile indices waiting for the next build.
     */
    private static final class AssetCache {
        StaticAsset ready;
        PendingBuild pending;
        ClientMap3DState.MapSnapshot latest;
        final Set<Integer> dirty = new HashSet<>();
    }

    // Tessellation runs on the mesh workers; the main thread merges their results and uploads a
    // bounded number of layers per call.
    private static final class PendingBuild implements AutoCloseable {
        /**
         * Tessellation, tile decoding and progress totals all use this snapshot, even if a newer
         * one arrives in AssetCache.latest later.
         */
        final ClientMap3DState.MapSnapshot snapshot;
        final Map3DSnapshotWorld world;
        final BlockRenderDispatcher dispatcher;
        /**
         * Shared cursor into tiles. Each getAndIncrement hands exactly one tile to one worker.
         */
        final AtomicInteger nextChunkIndex = new AtomicInteger();
        final AtomicInteger completedChunks = new AtomicInteger();
        final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Values are lists because a full build with several workers gives each layer one buffer
         * per worker.
         */
        final Map<RenderType, List<VertexBuffer>> uploaded = new LinkedHashMap<>();
        final int[] tiles;
        final StaticAsset previous;
        List<CompletableFuture<WorkerResult>> workerFutures;
        List<WorkerResult> workerResults;
        CompletableFuture<WorkerResult> compaction;
        /**
         * Per-tile bytes per layer, recorded only for dynamic snapshots. It becomes the base of
         * the next incremental build.
         */
        Map<Integer, Map<RenderType, byte[]>> geometry = Map.of();
        List<UploadEntry> uploads;
        int nextUploadIndex;
        long uploadedBytes;

        PendingBuild(ClientMap3DState.MapSnapshot snapshot, int[] tiles,
                     @Nullable StaticAsset previous) {
            this.tiles = tiles;
            this.snapshot = snapshot;
            this.previous = previous;
            this.world = new Map3DSnapshotWorld(snapshot);
            this.dispatcher = Minecraft.m_91087_().m_91289_();
        }

        void startWorkers(int requestedWorkers) {
            if (workerFutures != null || cancelled.get()) return;
            // Example: with MESH_WORKERS 4, a request of 20 and 3 tiles, min(4, 20) = 4 is clamped
            // by the tile count to 3. A request of 0 still gives 1 worker, and zero tiles give no
            // workers, so the build completes with nothing to upload.
            int count = Math.min(Math.max(1, Math.min(MESH_WORKERS, requestedWorkers)), tiles.length);
            workerFutures = new ArrayList<>(count);
            for (int worker = 0; worker < count; worker++) {
                WorkerBuild build = new WorkerBuild(snapshot, world, dispatcher,
                        nextChunkIndex, completedChunks, tiles, cancelled);
                // Checked exceptions, including the InterruptedException thrown on cancellation,
                // are wrapped so that join in collectWorkerResults rethrows them on the calling
                // thread.
                workerFutures.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        return build.call();
                    } catch (Exception exception) {
                        throw new CompletionException(exception);
                    }
                }, MESH_EXECUTOR));
            }
        }

        /**
         * Returns true once the upload list exists. Until then it returns false while any worker
         * or the compaction is still running.
         */
        boolean collectWorkerResults() {
            if (uploads != null) return true;
            if (workerFutures == null || workerFutures.stream().anyMatch(future -> !future.isDone()))
                return false;
            if (workerResults == null) {
                workerResults = workerFutures.stream().map(CompletableFuture::join).toList();
                Map<Integer, Map<RenderType, byte[]>> merged = new LinkedHashMap<>();
                // Merging starts from the previous geometry and removes every rebuilt tile,
                // recording the layers it used as affected. This way a layer that disappears from
                // a tile is still recompacted and its stale data dropped.
                if (previous != null) merged.putAll(previous.geometry);
                Set<RenderType> affected = new HashSet<>();
                for (int tile : tiles) {
                    Map<RenderType, byte[]> removed = merged.remove(tile);
                    if (removed != null) affected.addAll(removed.keySet());
                }
                for (WorkerResult result : workerResults) {
                    merged.putAll(result.geometry);
                    affected.addAll(result.layers.keySet());
                }
                // Made immutable before it is handed to the compaction worker and later to the
                // asset.
                geometry = Map.copyOf(merged);
                if (previous != null) {
                    Map<Integer, Map<RenderType, byte[]>> immutableGeometry = geometry;
                    // Incremental builds rebuild each affected layer from all tiles' bytes. Worker
                    // buffers can then be closed, because finishGeometry already copied their
                    // bytes into standalone arrays.
                    compaction = CompletableFuture.supplyAsync(() ->
                            compact(immutableGeometry, affected, cancelled), MESH_EXECUTOR);
                    workerResults.forEach(WorkerResult::close);
                }
            }
            if (compaction != null && !compaction.isDone()) return false;
            List<WorkerResult> results = compaction == null
                    ? workerResults : List.of(compaction.join());
            uploads = new ArrayList<>();
            for (WorkerResult result : results)
                result.layers.forEach((layer, buffer) -> uploads.add(new UploadEntry(layer, buffer)));
            return true;
        }

        private void uploadNextLayer() {
            if (uploads == null || nextUploadIndex >= uploads.size()) return;
            UploadEntry upload = uploads.get(nextUploadIndex++);
            // The list is created before the empty-mesh check. A layer that compacted to zero
            // bytes therefore still appears with an empty list, and replace uses that to close the
            // layer's old buffers.
            List<VertexBuffer> buffers = uploaded.computeIfAbsent(upload.layer, ignored -> new ArrayList<>());
            LayerBuffer layer = upload.buffer;
            BufferBuilder.RenderedBuffer rendered = layer.mesh;
            if (rendered == null) {
                layer.close();
                return;
            }
            // The remaining bytes of the rendered buffer become the asset's GPU size for a full
            // build.
            uploadedBytes += rendered.m_231196_().remaining();
            VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vertexBuffer.m_85921_();
            vertexBuffer.m_231221_(rendered);
            VertexBuffer.m_85931_();
            // mesh is cleared first, so close skips the mesh release and only frees the builder's
            // native memory.
            layer.mesh = null;
            layer.close();
            buffers.add(vertexBuffer);
        }

        boolean isComplete() {
            return uploads != null && nextUploadIndex >= uploads.size();
        }

        /**
         * Ownership of the uploaded buffers passes to the asset. buildNext drops the build without
         * calling close, which would free them.
         */
        StaticAsset finish() {
            return new StaticAsset(uploaded, uploadedBytes, geometry);
        }

        @Override
        public void close() {
            // Setting the flag first stops workers at their next check. thenAccept closes their
            // results only if they complete normally.
            cancelled.set(true);
            if (workerFutures != null) workerFutures.forEach(future -> future.thenAccept(WorkerResult::close));
            if (compaction != null) compaction.thenAccept(WorkerResult::close);
            uploaded.values().forEach(buffers -> buffers.forEach(VertexBuffer::close));
        }
    }

    private record UploadEntry(RenderType layer, LayerBuffer buffer) {}
    private record VertexRange(int offset, int length) {}

    private static final class WorkerResult implements AutoCloseable {
        final Map<RenderType, LayerBuffer> layers;
        final Map<Integer, Map<RenderType, byte[]>> geometry;

        WorkerResult(Map<RenderType, LayerBuffer> layers,
                     Map<Integer, Map<RenderType, byte[]>> geometry) {
            this.layers = layers;
            this.geometry = geometry;
        }

        @Override
        public void close() {
            layers.values().forEach(LayerBuffer::close);
        }
    }

    /**
     * For each affected layer, in RenderType.m_110506_ order, concatenates that layer's bytes from
     * every tile into one LayerBuffer. addExact throws ArithmeticException if the total passes int
     * range, and the catch frees the layers already built before rethrowing.
     */
    private static WorkerResult compact(Map<Integer, Map<RenderType, byte[]>> geometry,
                                        Set<RenderType> affected,
                                        AtomicBoolean cancelled) {
        Map<RenderType, LayerBuffer> layers = new LinkedHashMap<>();
        try {
            for (RenderType type : RenderType.m_110506_()) {
                if (!affected.contains(type)) continue;
                // Checked once per layer, so a cancelled build stops between layers rather than
                // partway through one.
                if (cancelled.get()) throw new CancellationException();
                List<byte[]> parts = new ArrayList<>();
                int length = 0;
                for (Map<RenderType, byte[]> tile : geometry.values()) {
                    byte[] part = tile.get(type);
                    if (part != null) {
                        parts.add(part);
                        length = Math.addExact(length, part.length);
                    }
                }
                layers.put(type, new LayerBuffer(parts, length));
            }
            return new WorkerResult(layers, geometry);
        } catch (RuntimeException | Error exception) {
            layers.values().forEach(LayerBuffer::close);
            throw exception;
        }
    }

    private static final class WorkerBuild implements Callable<WorkerResult> {
        final ClientMap3DState.MapSnapshot snapshot;
        final Map3DSnapshotWorld world;
        final BlockRenderDispatcher dispatcher;
        final AtomicInteger nextChunkIndex;
        final AtomicInteger completedChunks;
        final Map<RenderType, LayerBuffer> builders = new LinkedHashMap<>();
        /**
         * Filled only for dynamic snapshots, mapping each tile to the byte span it added to each
         * layer.
         */
        final Map<Integer, Map<RenderType, VertexRange>> ranges = new LinkedHashMap<>();
        /**
         * Byte end of each layer after the last recorded tile, the start of the next tile's range.
         */
        final Map<RenderType, Integer> layerEnds = new LinkedHashMap<>();
        final AtomicBoolean cancelled;
        final int[] tiles;
        final Set<RenderType> supportedLayers = Set.copyOf(RenderType.m_110506_());
        final RandomSource random = RandomSource.m_216327_();
        final PoseStack pose = new PoseStack();
        /**
         * Mutable positions reused for every lookup. Each worker owns its own pair because they
         * are not shared safely.
         */
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();

        WorkerBuild(ClientMap3DState.MapSnapshot snapshot,
                    Map3DSnapshotWorld world,
                    BlockRenderDispatcher dispatcher,
                    AtomicInteger nextChunkIndex,
                    AtomicInteger completedChunks,
                    int[] tiles,
                    AtomicBoolean cancelled) {
            this.cancelled = cancelled;
            this.tiles = tiles;
            this.snapshot = snapshot;
            this.world = world;
            this.dispatcher = dispatcher;
            this.nextChunkIndex = nextChunkIndex;
            this.completedChunks = completedChunks;
        }

        @Override
        public WorkerResult call() throws Exception {
            boolean complete = false;
            try {
                int totalChunks = tiles.length;
                while (!cancelled.get() && !Thread.currentThread().isInterrupted()) {
                    int chunkIndex = nextChunkIndex.getAndIncrement();
                    if (chunkIndex >= totalChunks) {
                        WorkerResult result = finishGeometry();
                        complete = true;
                        return result;
                    }
                    int tile = tiles[chunkIndex];
                    tessellateChunk(tile);
                    if (snapshot.dynamic()) recordRanges(tile);
                    completedChunks.incrementAndGet();
                }
                throw new InterruptedException("3D-map mesh build cancelled");
            } finally {
                ModelBlockRenderer.m_111077_();
                if (!complete) builders.values().forEach(LayerBuffer::close);
            }
        }

        private void recordRanges(int tile) {
            Map<RenderType, VertexRange> tileRanges = new LinkedHashMap<>();
            int stride = DefaultVertexFormat.f_85811_.m_86020_();
            builders.forEach((type, layer) -> {
                // Converts the builder's vertex count into a byte end. If a layer grew from 400 to
                // 640 vertices with stride s, this tile gets offset 400s and length 240s. A layer
                // first created during this tile starts at 0.
                int end = ((BufferBuilderMap3DAccessor) layer.builder).maps3d$vertexCount() * stride;
                int start = layerEnds.getOrDefault(type, 0);
                if (end > start) tileRanges.put(type, new VertexRange(start, end - start));
                layerEnds.put(type, end);
            });
            ranges.put(tile, tileRanges);
        }

        private WorkerResult finishGeometry() throws InterruptedException {
            // Every builder must be ended before its bytes can be read back.
            for (LayerBuffer layer : builders.values()) layer.mesh = layer.builder.m_231168_();
            Map<Integer, Map<RenderType, byte[]>> geometry = new LinkedHashMap<>();
            for (Map.Entry<Integer, Map<RenderType, VertexRange>> tile : ranges.entrySet()) {
                if (cancelled.get()) throw new InterruptedException("3D map build cancelled");
                Map<RenderType, byte[]> parts = new LinkedHashMap<>();
                for (var entry : tile.getValue().entrySet()) {
                    VertexRange range = entry.getValue();
                    byte[] bytes = new byte[range.length];
                    // The absolute bulk get leaves the buffer position unchanged, so the mesh can
                    // still be uploaded unchanged by a full build.
                    builders.get(entry.getKey()).mesh.m_231196_().get(range.offset, bytes);
                    parts.put(entry.getKey(), bytes);
                }
                geometry.put(tile.getKey(), Map.copyOf(parts));
            }
            return new WorkerResult(builders, geometry);
        }

        /**
         * With areaChunks 8, tile 19 decodes to x 3, z 2, which is map block offset 48, 32.
         */
        private void tessellateChunk(int tile) throws InterruptedException {
            int tileOffsetX = tile % snapshot.areaChunks();
            int tileOffsetZ = tile / snapshot.areaChunks();
            int mapX = tileOffsetX * 16;
            int mapZ = tileOffsetZ * 16;
            for (int localY = 0; localY < snapshot.height(); localY++) {
                // Cancellation is checked once per Y layer, so a cancelled worker stops after at
                // most 256 more block lookups.
                if (cancelled.get() || Thread.currentThread().isInterrupted())
                    throw new InterruptedException("3D-map mesh build cancelled");
                int worldY = snapshot.baseY() + localY;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        pos.m_122178_(snapshot.startX() + mapX + x, worldY, snapshot.startZ() + mapZ + z);
                        BlockState state = world.m_8055_(pos);
                        // States for which m_60795_ returns true produce no geometry.
                        if (state.m_60795_()) continue;

                        FluidState fluid = state.m_60819_();
                        int mapLocalX = mapX + x;
                        int mapLocalZ = mapZ + z;
                        // Null means draw every face of the model. The branch below leaves it null
                        // for blocks with a fluid and for tag-matched blocks.
                        boolean[] visibleFaces = null;
                        // Skip non-fluid, non-leaf blocks buried two solid blocks deep on every side
                        // unless they lie on the capture border; otherwise cull faces against solid
                        // neighbours.
                        if (fluid.m_76178_() && !state.m_204336_(BlockTags.f_13035_)) {
                            if (isCaptureBorder(snapshot, mapLocalX, localY, mapLocalZ)
                                    || !isEnclosedInFaceDirections(world, pos, neighbor)) {
                                visibleFaces = visibleFaces(world, pos, neighbor);
                            } else {
                                continue;
                            }
                        }
                        renderBlock(state, mapLocalX, localY, mapLocalZ, worldY, visibleFaces);
                    }
                }
            }
        }

        private void renderBlock(BlockState state, int mapLocalX, int localY, int mapLocalZ,
                                 int worldY, @Nullable boolean[] visibleFaces) {
            FluidState fluid = state.m_60819_();
            if (!fluid.m_76178_()) {
                RenderType layer = ItemBlockRenderTypes.m_109287_(fluid);
                BufferBuilder buffer = builder(builders, layer);
                dispatcher.m_234363_(pos, world,
                        new OffsetVertexConsumer(buffer,
                                mapLocalX - Math.floorMod(pos.m_123341_(), 16),
                                localY - Math.floorMod(worldY, 16),
                                mapLocalZ - Math.floorMod(pos.m_123343_(), 16)),
                        state, fluid);
            }
            // Only MODEL-shaped states continue to the block model. A state can emit both fluid
            // and model geometry.
            if (state.m_60799_() != RenderShape.MODEL) return;
            BakedModel baseModel = dispatcher.m_110910_(state);
            BakedModel renderModel = visibleFaces == null
                    ? baseModel : new FaceFilteredModel(baseModel, visibleFaces);
            // The random source is reseeded per block from its state and position, so output does
            // not depend on which worker tessellated the tile.
            long seed = state.m_60726_(pos);
            RenderType layer = ItemBlockRenderTypes.m_109282_(state);
            // Model layers outside RenderType.m_110506_ are dropped, matching the layers that
            // compact and render iterate.
            if (!supportedLayers.contains(layer)) return;

            BufferBuilder buffer = builder(builders, layer);
            // Place the block model at its position relative to the map origin.
            pose.m_85836_();
            pose.m_252880_(mapLocalX, localY, mapLocalZ);
            random.m_188584_(seed);
            dispatcher.m_110937_().m_234379_(world, renderModel, state, pos, pose, buffer,
                    true, random, seed, OverlayTexture.f_118083_);
            // Popping restores the identity pose, so the next block translates from the map origin
            // again.
            pose.m_85849_();
        }
    }

    private static boolean isCaptureBorder(ClientMap3DState.MapSnapshot snapshot,
                                           int mapLocalX, int localY, int mapLocalZ) {
        // widthBlocks serves both X and Z, so the capture is treated as square. Blocks on the
        // outer shell are never skipped by the enclosure test.
        int lastHorizontal = snapshot.widthBlocks() - 1;
        return mapLocalX == 0 || mapLocalX == lastHorizontal
                || mapLocalZ == 0 || mapLocalZ == lastHorizontal
                || localY == 0 || localY == snapshot.height() - 1;
    }

    private static boolean isEnclosedInFaceDirections(Map3DSnapshotWorld world,
                                                      BlockPos pos,
                                                      BlockPos.MutableBlockPos neighbor) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        // Returns false at the first open direction. A fully enclosed block costs twelve lookups.
        for (int[] direction : FACE_DIRECTIONS) {
            if (!hasTwoSolidBlocks(world, neighbor, x, y, z, direction)) return false;
        }
        return true;
    }

    private static boolean hasTwoSolidBlocks(Map3DSnapshotWorld world,
                                             BlockPos.MutableBlockPos neighbor,
                                             int x, int y, int z, int[] direction) {
        // Both the adjacent block and the one behind it in this direction must block faces.
        neighbor.m_122178_(x + direction[0], y + direction[1], z + direction[2]);
        if (!isFaceBlocker(world, world.m_8055_(neighbor), neighbor)) return false;
        neighbor.m_122178_(x + direction[0] * 2, y + direction[1] * 2, z + direction[2] * 2);
        return isFaceBlocker(world, world.m_8055_(neighbor), neighbor);
    }

    private static boolean[] visibleFaces(Map3DSnapshotWorld world, BlockPos pos,
                                          BlockPos.MutableBlockPos neighbor) {
        // Indexed by Direction ordinal, the same index FaceFilteredModel reads.
        boolean[] visible = new boolean[Direction.values().length];
        for (Direction direction : Direction.values()) {
            neighbor.m_122178_(pos.m_123341_() + direction.m_122429_(),
                    pos.m_123342_() + direction.m_122430_(),
                    pos.m_123343_() + direction.m_122431_());
            BlockState neighborState = world.m_8055_(neighbor);
            visible[direction.ordinal()] = !isFaceBlocker(world, neighborState, neighbor);
        }
        return visible;
    }

    private static boolean isFaceBlocker(Map3DSnapshotWorld world, BlockState state, BlockPos pos) {
        // Blocks with a fluid or the tag never occlude, so faces next to them stay drawn.
        return !state.m_60795_() && state.m_60819_().m_76178_()
                && !state.m_204336_(BlockTags.f_13035_)
                && state.m_60804_(world, pos);
    }

    private static final class FaceFilteredModel implements BakedModel {
        private final BakedModel delegate;
        private final boolean[] visibleFaces;

        FaceFilteredModel(BakedModel delegate, boolean[] visibleFaces) {
            this.delegate = delegate;
            this.visibleFaces = visibleFaces;
        }

        @Override
        public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side,
                                         RandomSource random) {
            // Quads with a null side are always passed through. Only quads tied to a hidden side
            // are dropped.
            if (side != null && !visibleFaces[side.ordinal()]) return List.of();
            return delegate.m_213637_(state, side, random);
        }

        @Override public boolean m_7541_() { return delegate.m_7541_(); }
        @Override public boolean m_7539_() { return delegate.m_7539_(); }
        @Override public boolean m_7547_() { return delegate.m_7547_(); }
        @Override public boolean m_7521_() { return delegate.m_7521_(); }
        @Override public TextureAtlasSprite m_6160_() { return delegate.m_6160_(); }
        @Override public ItemTransforms m_7442_() { return delegate.m_7442_(); }
        @Override public ItemOverrides m_7343_() { return delegate.m_7343_(); }
    }

    private static BufferBuilder builder(Map<RenderType, LayerBuffer> builders,
                                         RenderType layer) {
        // Builders are created the first time a layer receives a vertex, so layers with no blocks
        // in a worker get no buffer.
        return builders.computeIfAbsent(layer, ignored -> new LayerBuffer(layer)).builder;
    }

    private static final class LayerBuffer implements AutoCloseable {
        private final BufferBuilder builder;
        private BufferBuilder.RenderedBuffer mesh;
        private boolean closed;

        private LayerBuffer(RenderType layer) {
            this.builder = new BufferBuilder(layer.m_110507_());
            this.builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        }

        private LayerBuffer(List<byte[]> parts, int length) {
            this.builder = new BufferBuilder(Math.max(1, Math.addExact(length, 5) / 6));
            // Zero bytes leave the builder unstarted and mesh null, and uploadNextLayer treats
            // that as an empty layer.
            if (length == 0) return;
            try {
                this.builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
                BufferBuilderMap3DAccessor access = (BufferBuilderMap3DAccessor) builder;
                // The parts are copied straight into the builder's native buffer, then its vertex
                // count (length / stride) and write position are set so that ending it yields a
                // mesh over exactly those bytes.
                ByteBuffer target = access.maps3d$buffer().duplicate().clear();
                for (byte[] part : parts) target.put(part);
                access.maps3d$vertexCount(length / DefaultVertexFormat.f_85811_.m_86020_());
                access.maps3d$nextElementByte(length);
                this.mesh = builder.m_231175_();
            } catch (RuntimeException | Error exception) {
                close();
                throw exception;
            }
        }

        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            if (mesh != null) {
                mesh.m_231200_();
                mesh = null;
            }
            if (builder.m_85732_()) builder.m_85730_();
            BufferBuilderMap3DAccessor access = (BufferBuilderMap3DAccessor) builder;
            MemoryUtil.memFree(access.maps3d$buffer());
        }
    }

    private static Path assetDirectory(int mapId) {
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftServer integrated = minecraft.m_91092_();
        // With an integrated server, the path comes from the server's level resource. Otherwise a
        // cache folder under the game directory is used. Both then get 3d_maps/map_<id>.
        Path root = integrated != null
                ? integrated.m_129843_(LevelResource.f_78182_)
                : minecraft.f_91069_.toPath().resolve("3d_maps_client_cache");
        return root.resolve("3d_maps").resolve("map_" + mapId);
    }

    private static final class StaticAsset implements AutoCloseable {
        final Map<RenderType, List<VertexBuffer>> buffers;
        /**
         * Per-layer byte totals from the geometry. These are empty for static maps, which record
         * no geometry.
         */
        final Map<RenderType, Long> layerBytes = new LinkedHashMap<>();
        Map<Integer, Map<RenderType, byte[]>> geometry;
        long gpuBytes;

        StaticAsset(Map<RenderType, List<VertexBuffer>> buffers, long gpuBytes,
                    Map<Integer, Map<RenderType, byte[]>> geometry) {
            this.buffers = new LinkedHashMap<>(buffers);
            this.geometry = geometry;
            this.gpuBytes = gpuBytes;
            geometry.values().forEach(layers -> layers.forEach((type, bytes) ->
                    layerBytes.merge(type, (long) bytes.length, Long::sum)));
        }

        /**
         * Only layers present in the replacement are swapped and their old buffers closed. For
         * example, if a rebuild touched solid and translucent, the cutout buffers stay. gpuBytes
         * is then recomputed from the per-layer totals.
         */
        void replace(StaticAsset replacement) {
            replacement.buffers.forEach((type, list) -> {
                List<VertexBuffer> previous = buffers.put(type, list);
                if (previous != null) previous.forEach(VertexBuffer::close);
                layerBytes.put(type, replacement.layerBytes.getOrDefault(type, 0L));
            });
            geometry = replacement.geometry;
            gpuBytes = layerBytes.values().stream().mapToLong(Long::longValue).sum();
        }

        void render(PoseStack pose, int mipLevel) {
            // try-with-resources restores the atlas parameters even if drawing throws.
            try (ForcedAtlasMip ignored = ForcedAtlasMip.apply(mipLevel)) {
                for (RenderType layer : RenderType.m_110506_()) {
                    List<VertexBuffer> layerBuffers = buffers.get(layer);
                    if (layerBuffers == null) continue;
                    layer.m_110185_();
                    // A layer whose setup leaves no shader is skipped, but its state is still
                    // cleared.
                    ShaderInstance shader = RenderSystem.getShader();
                    if (shader != null) {
                        for (VertexBuffer buffer : layerBuffers) {
                            buffer.m_85921_();
                            buffer.m_253207_(pose.m_85850_().m_252922_(),
                                    RenderSystem.getProjectionMatrix(), shader);
                        }
                    }
                    layer.m_110188_();
                }
                VertexBuffer.m_85931_();
            }
        }

        @Override
        public void close() {
            buffers.values().forEach(layer -> layer.forEach(VertexBuffer::close));
        }
    }

    // Temporarily clamps the block atlas to a single mip level while rendering, then restores
    // the previous base and max levels.
    private static final class ForcedAtlasMip implements AutoCloseable {
        private static final ForcedAtlasMip UNCHANGED = new ForcedAtlasMip(null, 0, 0, false);
        @Nullable
        private final AbstractTexture atlas;
        private final int previousBase;
        private final int previousMax;
        private final boolean changed;

        private ForcedAtlasMip(@Nullable AbstractTexture atlas, int previousBase,
                               int previousMax, boolean changed) {
            this.atlas = atlas;
            this.previousBase = previousBase;
            this.previousMax = previousMax;
            this.changed = changed;
        }

        static ForcedAtlasMip apply(int requestedLevel) {
            // Levels of 0 or below share one no-op instance that close ignores.
            if (requestedLevel <= 0) return UNCHANGED;
            Minecraft minecraft = Minecraft.m_91087_();
            AbstractTexture atlas = minecraft.m_91097_()
                    .m_118506_(TextureAtlas.f_118259_);
            int previousActiveTexture = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            atlas.m_117966_();
            int availableLevel = requestedLevel;
            // Walks down from the requested level until one has a non-zero width. If an atlas has
            // levels 0..2 and level 4 is requested, levels 4 and 3 read 0 and level 2 is used.
            while (availableLevel > 0
                    && GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, availableLevel,
                    GL11.GL_TEXTURE_WIDTH) == 0)
                availableLevel--;
            if (availableLevel == 0) {
                GlStateManager._activeTexture(previousActiveTexture);
                return UNCHANGED;
            }
            int previousBase = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL);
            int previousMax = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL);
            // Setting base and max to the same level makes sampling use only that level.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, availableLevel);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, availableLevel);
            // The caller's active texture unit is restored, while the atlas stays bound on unit 0.
            GlStateManager._activeTexture(previousActiveTexture);
            return new ForcedAtlasMip(atlas, previousBase, previousMax, true);
        }

        @Override
        public void close() {
            if (!changed || atlas == null) return;
            int previousActiveTexture = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            atlas.m_117966_();
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, previousBase);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, previousMax);
            GlStateManager._activeTexture(previousActiveTexture);
        }
    }

    // Fluid rendering emits vertices relative to the 16-block section; this shifts them into
    // map-local coordinates.
    private static final class OffsetVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final double xOffset;
        private final double yOffset;
        private final double zOffset;

        OffsetVertexConsumer(VertexConsumer delegate, double xOffset, double yOffset,
                             double zOffset) {
            this.delegate = delegate;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            this.zOffset = zOffset;
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            // Only positions are shifted. Returning this keeps chained calls on the wrapper, so
            // later positions are offset too.
            delegate.m_5483_(x + xOffset, y + yOffset, z + zOffset);
            return this;
        }

        @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            delegate.m_6122_(red, green, blue, alpha);
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override public void m_5752_() {
            delegate.m_5752_();
        }

        @Override public void m_7404_(int red, int green, int blue, int alpha) {
            delegate.m_7404_(red, green, blue, alpha);
        }

        @Override public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
