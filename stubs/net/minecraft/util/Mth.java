// Stand-in for net.minecraft.util.Mth (Minecraft 1.20.1): the float/double helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /**
     * Exact here. Minecraft's sin and cos read a 65536-step table, so their results differ
     * slightly.
     */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
