/*
 * Holds per-player 3D map settings in a concurrent map keyed by player UUID. Map3DService reads
 * them when resolving an area, and a player without an entry falls back to the defaults.
 */
package com.garbemex.maps3d.map3d;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Server-side per-player 3D map settings. */
public final class Map3DSettings {
    private record Values(int gridChunks, int captureHeight, boolean fixedBaseline,
                          int baseline, boolean positioned, int startX, int startZ,
                          boolean dynamic) {
        /**
         * Defaults: a 4-chunk grid, height 256, automatic baseline, no configured start, static
         * map.
         */
        private static final Values DEFAULT = new Values(Map3DSavedData.DEFAULT_AREA_CHUNKS,
                Map3DSavedData.DEFAULT_CAPTURE_HEIGHT, false, 0, false, 0, 0, false);
    }

    /**
     * Nothing here removes an entry, so one stays until it is replaced by a later set call.
     */
    private static final Map<UUID, Values> VALUES = new ConcurrentHashMap<>();
    private Map3DSettings() {}

    /**
     * Replaces the player's whole entry. Grid and height are coerced to allowed values, while
     * baseline and start coordinates are stored unchecked.
     */
    public static void set(ServerPlayer player, int gridChunks, int captureHeight,
                           boolean fixedBaseline, int baseline, boolean positioned,
                           int startX, int startZ, boolean dynamic) {
        VALUES.put(player.m_20148_(), new Values(validGrid(gridChunks), validHeight(captureHeight),
                fixedBaseline, baseline, positioned, startX, startZ, dynamic));
    }

    private static Values values(ServerPlayer player) {
        return VALUES.getOrDefault(player.m_20148_(), Values.DEFAULT);
    }
    public static boolean dynamic(ServerPlayer player) { return values(player).dynamic; }
    public static int gridChunks(ServerPlayer player) { return values(player).gridChunks; }
    public static int captureHeight(ServerPlayer player) { return values(player).captureHeight; }
    public static boolean hasFixedBaseline(ServerPlayer player) { return values(player).fixedBaseline; }
    public static int baseline(ServerPlayer player) { return values(player).baseline; }
    public static boolean positioned(ServerPlayer player) { return values(player).positioned; }
    public static int startX(ServerPlayer player) { return values(player).startX; }
    public static int startZ(ServerPlayer player) { return values(player).startZ; }
    /**
     * A value not in Map3DConfig.GRID_OPTIONS falls back to 4, the default grid size; for example,
     * 7 gives 4 unless 7 is listed.
     */
    public static int validGrid(int value) {
        return Map3DConfig.GRID_OPTIONS.contains(value) ? value : Map3DSavedData.DEFAULT_AREA_CHUNKS;
    }
    /**
     * A value not in Map3DConfig.HEIGHT_OPTIONS falls back to 256, matching the default capture
     * height.
     */
    public static int validHeight(int value) {
        return Map3DConfig.HEIGHT_OPTIONS.contains(value) ? value : Map3DSavedData.DEFAULT_CAPTURE_HEIGHT;
    }
}
