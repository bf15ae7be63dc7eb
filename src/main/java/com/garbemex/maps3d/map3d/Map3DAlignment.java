/*
 * Aligns block coordinates to a fixed grid of square cells that are chunksPerSide chunks wide.
 */
package com.garbemex.maps3d.map3d;

public final class Map3DAlignment {
    private Map3DAlignment() {}

    /** Snaps a block coordinate to the start of its grid cell; cell edges lie at -64 plus multiples of the cell width. */
    public static int automaticStart(int blockCoordinate, int chunksPerSide) {
        // Example: chunksPerSide 4 gives 64-block cells; 10 → floorDiv(74, 64) = 1 → 0, and -70 →
        // floorDiv(-6, 64) = -1 → -128.
        int sideBlocks = chunksPerSide * 16;
        return Math.floorDiv(blockCoordinate + 64, sideBlocks) * sideBlocks - 64;
    }
}
