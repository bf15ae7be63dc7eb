// Stand-in for Minecraft's ServerChunkCache (1.20.1): answers loaded chunks; the chunk map reads the rest.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap f_8325_;
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
    }

    @Nullable
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.loadedChunk(chunkX, chunkZ);
    }
}
