/*
 * Row-major walk over the grid cells between two corners. Corners are snapped to cell starts, and
 * steps are signed so the walk runs from the first corner toward the second. X follows index
 * modulo columns and Z follows index divided by columns, so X changes fastest.
 */
package com.garbemex.maps3d.map3d;

public record Map3DBatchGrid(
        int startX,
        int startZ,
        int stepX,
        int stepZ,
        int columns,
        int rows) {
    public static Map3DBatchGrid between(int x1, int z1, int x2, int z2, int chunks) {
        int width = chunks * 16;
        int startX = Map3DAlignment.automaticStart(x1, chunks);
        int startZ = Map3DAlignment.automaticStart(z1, chunks);
        int endX = Map3DAlignment.automaticStart(x2, chunks);
        int endZ = Map3DAlignment.automaticStart(z2, chunks);
        return new Map3DBatchGrid(
                startX,
                startZ,
                endX < startX ? -width : width,
                endZ < startZ ? -width : width,
                Math.abs(endX - startX) / width + 1,
                Math.abs(endZ - startZ) / width + 1);
    }

    /**
     * Computed as a long so that a very large columns × rows cannot overflow int before the
     * MAX_TILES check.
     */
    public long count() {
        return (long) columns * rows;
    }

    public int x(int index) {
        // Example: columns 3, startX -64, step 128 → index 4 → 4 % 3 = 1 → X 64, while z(4) uses
        // row 4 / 3 = 1.
        return startX + (index % columns) * stepX;
    }

    public int z(int index) {
        return startZ + (index / columns) * stepZ;
    }
}
