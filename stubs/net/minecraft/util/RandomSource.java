// Stand-in for net.minecraft.util.RandomSource (Minecraft 1.20.1): a seedable random source over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    void m_188584_(long seed);

    static RandomSource m_216327_() {
        Random random = new Random();
        return new RandomSource() {
            public void m_188584_(long seed) {
                random.setSeed(seed);
            }
        };
    }
}
