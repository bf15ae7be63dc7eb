/*
 * Runs a debug-only batch that generates a grid of 3D map tiles one at a time and hands each one
 * to the requesting player. start validates the request, takes Map3DGenerationLock for the player
 * and registers a Batch in ACTIVE under the player's server. tick must then be called repeatedly:
 * each call either launches the next tile through Map3DService.generateDebugTile or, once that
 * future is done, delivers the map and an optional 2D map and advances the index. The lock is
 * released on every ending shown here: completion, failure, or the owner leaving the batch's
 * level.
 */
package com.garbemex.maps3d.map3d;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class Map3DBatchGeneration {
    /**
     * At most one batch per server; put in start replaces any existing entry for that server. The
     * map is a plain unsynchronized HashMap.
     */
    private static final Map<MinecraftServer, Batch> ACTIVE = new HashMap<>();
    /**
     * Compared against the long tile count, so oversized areas are refused before the lock is
     * taken or any tile is generated.
     */
    private static final int MAX_TILES = 1024;

    private Map3DBatchGeneration() {}

    public static boolean isActive(MinecraftServer server) {
        return ACTIVE.containsKey(server);
    }

    /**
     * Forgets every batch; locks and pending futures are not touched here.
     */
    public static void clear() {
        ACTIVE.clear();
    }

    /**
     * Returns the tile count on success and 0 on any refusal. Checks run in order: debug config,
     * player source, grid option, Y range, tile limit, then the lock. Because the lock comes last,
     * a request refused earlier never holds it.
     */
    public static int start(
            CommandSourceStack source,
            int startX,
            int startZ,
            int endX,
            int endZ,
            int baseY,
            int chunks,
            boolean dynamic,
            boolean create2dMap) {
        if (!Map3DConfig.DEBUG) {
            return 0;
        }
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("command.maps3d.player_only"));
            return 0;
        }
        if (!Map3DConfig.GRID_OPTIONS.contains(chunks)) {
            source.m_81352_(Component.m_237113_("Chunk size must be 4, 6, 8, 10, 12, 14 or 16."));
            return 0;
        }
        // baseY must lie in [m_141937_, m_151558_) of the player's level.
        if (baseY < player.m_284548_().m_141937_() || baseY >= player.m_284548_().m_151558_()) {
            source.m_81352_(Component.m_237113_("Y must be within this dimension's build height."));
            return 0;
        }

        // Example: chunks 8 (128 blocks) from X 0 to 300 snaps to -64 and 192, giving (192 + 64) /
        // 128 + 1 = 3 columns.
        Map3DBatchGrid grid = Map3DBatchGrid.between(startX, startZ, endX, endZ, chunks);
        if (grid.count() > MAX_TILES) {
            source.m_81352_(Component.m_237113_(
                    "Area contains " + grid.count() + " tiles; split it into batches of at most " + MAX_TILES + "."));
            return 0;
        }
        if (!Map3DGenerationLock.tryAcquire(player)) {
            source.m_81352_(Component.m_237113_("Another map generation is in progress."));
            return 0;
        }
        // 2D maps are only produced for 8 or 16 chunks; for other sizes they are skipped and only
        // the notice below reports it.
        boolean includeFlat = create2dMap && (chunks == 8 || chunks == 16);
        ACTIVE.put(player.f_8924_, new Batch(player, grid, chunks, baseY, dynamic, includeFlat));
        if (create2dMap && !includeFlat) {
            source.m_288197_(() -> Component.m_237113_("Skipping 2D maps: only 8 and 16 chunks are supported."), false);
        }
        source.m_288197_(() -> Component.m_237113_(
                "Generating " + grid.count() + " 3D maps" + (includeFlat ? " with matching 2D maps" : "")
                        + "; X first, then Z. Capture height: 256 blocks."), false);
        // count is at most MAX_TILES here, so the int cast cannot overflow.
        return (int) grid.count();
    }

    /**
     * Each call performs at most one step: wait on, deliver, or launch a tile. Tile N+1 is
     * therefore launched on the tick after tile N is delivered, never on the same one.
     */
    public static void tick(MinecraftServer server) {
        Batch batch = ACTIVE.get(server);
        if (batch == null) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11259_(batch.owner);
        // An offline owner, or one now in another level, ends the batch, but only after the
        // pending future has completed. An online player's lock is released directly; an offline
        // owner's lock is released by UUID through onPlayerLoggedOut.
        if (player == null || player.m_284548_() != batch.level) {
            if (batch.pending != null && !batch.pending.isDone()) {
                return;
            }
            ACTIVE.remove(server);
            if (player != null) {
                Map3DGenerationLock.release(player);
                player.m_213846_(Component.m_237113_(
                        "Map batch stopped after changing dimension. Delivered " + batch.index
                                + " tiles; saved maps remain available with /3d_map get."));
            } else {
                Map3DGenerationLock.onPlayerLoggedOut(batch.owner);
            }
            return;
        }
        try {
            if (batch.pending != null) {
                if (!batch.pending.isDone()) {
                    return;
                }
                var saved = batch.pending.join();
                // If the result is no longer the object registered under its id, the map was
                // removed or replaced during generation; the exception routes this to the handler
                // below.
                if (Map3DService.getMap(server, saved.id()) != saved) {
                    throw new IllegalStateException("A batch map was removed during generation");
                }
                // With create2dMap false, f_41583_ is passed on, and the m_41619_ check below
                // decides whether it is given.
                ItemStack map2d = batch.create2dMap ? Map3DDebugFlatMap.create(batch.level, saved) : ItemStack.f_41583_;
                give(player, Map3DService.createStack(saved));
                if (!map2d.m_41619_()) {
                    give(player, map2d);
                }
                // Clearing pending lets the next tick launch the tile at the new index; reaching
                // count ends the batch and releases the lock.
                batch.pending = null;
                batch.index++;
                if (batch.index == batch.grid.count()) {
                    ACTIVE.remove(server);
                    Map3DGenerationLock.release(player);
                    player.m_213846_(Component.m_237113_(
                            "Generated and delivered " + batch.index + " 3D maps"
                                    + (batch.create2dMap ? " and " + batch.index + " 2D maps" : "")
                                    + " in X-first order. Inventory overflow was dropped at your feet."));
                }
                return;
            }

            // The launch and the delivery both sit inside this try, so a RuntimeException from
            // either ends the batch through the handler below.
            batch.pending = Map3DService.generateDebugTile(
                    batch.level,
                    batch.grid.x(batch.index),
                    batch.grid.z(batch.index),
                    batch.chunks,
                    batch.baseY,
                    batch.dynamic);
        } catch (RuntimeException exception) {
            // Failure removes the batch and releases the lock; tiles already delivered stay with
            // the player.
            ACTIVE.remove(server);
            Map3DGenerationLock.release(player);
            LogUtils.getLogger().error("Debug map batch failed", exception);
            player.m_213846_(Component.m_237113_(
                    "Map batch failed after " + batch.index
                            + " delivered tiles. Saved maps remain available with /3d_map get; see the server log."));
        }
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // When m_36054_ returns false the stack goes to m_36176_, which the completion message
        // reports as overflow dropped at the player's feet; m_38946_ on f_36095_ runs in both
        // cases.
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
        player.f_36095_.m_38946_();
    }

    /**
     * Mutable progress of one run. index counts delivered tiles and also selects the next grid
     * cell; pending holds the tile being generated, or null between tiles. owner is kept as a UUID
     * so the player can be looked up again on each tick.
     */
    private static final class Batch {
        final UUID owner;
        final ServerLevel level;
        final Map3DBatchGrid grid;
        final int chunks;
        final int baseY;
        final boolean dynamic;
        final boolean create2dMap;
        int index;
        CompletableFuture<Map3DSavedData> pending;

        Batch(ServerPlayer player, Map3DBatchGrid grid, int chunks, int baseY, boolean dynamic, boolean create2dMap) {
            this.owner = player.m_20148_();
            this.level = player.m_284548_();
            this.grid = grid;
            this.chunks = chunks;
            this.baseY = baseY;
            this.dynamic = dynamic;
            this.create2dMap = create2dMap;
        }
    }
}
