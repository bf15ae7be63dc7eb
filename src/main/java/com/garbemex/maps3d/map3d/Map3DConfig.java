/*
 * Static settings shared by the map code. gridChunks starts at 4, the first GRID_OPTIONS entry,
 * and captureHeight starts at 256, one of the HEIGHT_OPTIONS.
 */
package com.garbemex.maps3d.map3d;

import java.util.List;

public final class Map3DConfig {
    public static boolean DEBUG = false;
    
    public static final List<Integer> GRID_OPTIONS = List.of(4, 6, 8, 10, 12, 14, 16);
    public static final List<Integer> HEIGHT_OPTIONS = List.of(128, 160, 192, 224, 256, 288, 320, 352, 384);
    public static int gridChunks = 4;
    public static int captureHeight = 256;
    public static String fixedBaseline = "";
    public static int loadedMapLimit = 25;
    public static boolean positioned;
    public static int startX;
    public static int startZ;

    private Map3DConfig() {
    }
}
