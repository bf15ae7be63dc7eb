// Stand-in for LWJGL's GL11 (the OpenGL device): texture objects with their mip level widths and
// parameters, held in memory, bound per texture unit.
package org.lwjgl.opengl;

import java.util.HashMap;
import java.util.Map;

public class GL11 {
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_TEXTURE_WIDTH = 0x1000;
    static int activeTexture = GL13.GL_TEXTURE0;
    private static final Map<Integer, Integer> BOUND = new HashMap<>();
    private static final Map<Integer, int[]> LEVEL_WIDTHS = new HashMap<>();
    private static final Map<Integer, Map<Integer, Integer>> PARAMETERS = new HashMap<>();
    private static int nextTexture = 1;

    public static int glGenTextures() {
        return nextTexture++;
    }

    /**
     * The target is ignored, and one texture per unit is tracked whatever target it was bound to.
     */
    public static void glBindTexture(int target, int texture) {
        BOUND.put(activeTexture, texture);
    }

    public static int glGetInteger(int name) {
        if (name != GL13.GL_ACTIVE_TEXTURE) throw new UnsupportedOperationException("stand-in");
        return activeTexture;
    }

    /**
     * LWJGL has no defineLevels. It stands in for uploading mip levels: width 64 with max level 2
     * gives widths 64, 32 and 16.
     */
    public static void defineLevels(int width, int maxLevel) {
        int[] widths = new int[maxLevel + 1];
        for (int level = 0; level <= maxLevel; level++) widths[level] = width >> level;
        LEVEL_WIDTHS.put(bound(), widths);
        glTexParameteri(GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, maxLevel);
    }

    public static int glGetTexLevelParameteri(int target, int level, int name) {
        if (name != GL_TEXTURE_WIDTH) throw new UnsupportedOperationException("stand-in");
        int[] widths = LEVEL_WIDTHS.get(bound());
        return widths != null && level >= 0 && level < widths.length ? widths[level] : 0;
    }

    public static void glTexParameteri(int target, int name, int value) {
        PARAMETERS.computeIfAbsent(bound(), ignored -> new HashMap<>()).put(name, value);
    }

    public static int glGetTexParameteri(int target, int name) {
        int fallback = name == GL12.GL_TEXTURE_MAX_LEVEL ? 1000 : 0;
        return PARAMETERS.getOrDefault(bound(), Map.of()).getOrDefault(name, fallback);
    }

    private static int bound() {
        return BOUND.getOrDefault(activeTexture, 0);
    }
}
