// Stand-in for net.minecraft.world.level.LevelHeightAccessor (Minecraft 1.20.1): the vertical build range and its sections.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int m_141937_();

    int m_141928_();

    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    default boolean m_151562_(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    default int m_151564_(int y) {
        return (y >> 4) - (m_141937_() >> 4);
    }
}
