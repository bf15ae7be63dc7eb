// Stand-in for Minecraft's ChunkMap (1.20.1): reads a chunk's stored NBT without loading it.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        try {
            // Never empty here. Minecraft reads only from disk and gives an empty result for a
            // chunk that was never saved.
            return CompletableFuture.completedFuture(Optional.of(level.chunkTag(pos.x, pos.z)));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(new UncheckedIOException(e));
        }
    }
}
