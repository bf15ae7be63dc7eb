// Stand-in for net.minecraft.world.level.ChunkPos (Minecraft 1.20.1): a chunk column position.
package net.minecraft.world.level;

public final class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static long m_45589_(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    public boolean equals(Object other) {
        return other instanceof ChunkPos p && x == p.x && z == p.z;
    }

    /**
     * Hashes the packed long, whereas Minecraft's ChunkPos mixes x and z by its own formula.
     */
    public int hashCode() {
        return Long.hashCode(m_45589_(x, z));
    }

    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
