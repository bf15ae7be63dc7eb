// Stand-in for Minecraft's ServerLevel (1.20.1): a server dimension with its folder, saved data, chunk storage
// (<dimension folder>/chunks/<x>_<z>.dat for changed chunks) and entity ticking.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import standin.Terrain;

public class ServerLevel extends Level {
    private static final int LOAD_RADIUS = 4;
    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage storage;
    private final ServerChunkCache chunkCache;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, false);
        this.server = server;
        this.folder = DimensionType.m_196975_(dimension, server.m_129843_(LevelResource.f_78182_));
        this.storage = new DimensionDataStorage(folder.resolve("data"));
        this.chunkCache = new ServerChunkCache(this);
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return storage;
    }

    public ServerChunkCache m_7726_() {
        return chunkCache;
    }

    public Iterable<Entity> m_8583_() {
        return entities();
    }

    public long m_46467_() {
        return server.gameTime();
    }

    public int m_7354_() {
        return server.nextMapId();
    }

    // Map data lives in the overworld's storage, as map ids are shared by all dimensions.
    public void m_142325_(String name, MapItemSavedData data) {
        server.m_129783_().m_8895_().m_164855_(name, data);
    }

    private Path chunkFile(int chunkX, int chunkZ) {
        // Each chunk gets its own file here. Minecraft keeps chunks in region files under region/,
        // with 32 by 32 chunks in each file.
        return folder.resolve("chunks").resolve(chunkX + "_" + chunkZ + ".dat");
    }

    @Override
    protected LevelChunk createChunk(int chunkX, int chunkZ) {
        Path file = chunkFile(chunkX, chunkZ);
        if (!Files.isRegularFile(file)) {
            return Terrain.generate(this, chunkX, chunkZ);
        }
        try {
            return LevelChunk.loadFromTag(this, NbtIo.read(file));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read chunk " + file, e);
        }
    }

    // The chunk as stored: the loaded chunk, else its file, else freshly generated terrain (not kept).
    public CompoundTag chunkTag(int chunkX, int chunkZ) throws IOException {
        LevelChunk loaded = loadedChunk(chunkX, chunkZ);
        if (loaded != null) {
            return loaded.saveToTag();
        }
        Path file = chunkFile(chunkX, chunkZ);
        return Files.isRegularFile(file) ? NbtIo.read(file) : Terrain.generate(this, chunkX, chunkZ).saveToTag();
    }

    public void loadAround(Entity entity) {
        int cx = entity.m_146903_() >> 4;
        int cz = entity.m_146907_() >> 4;
        for (int x = cx - LOAD_RADIUS; x <= cx + LOAD_RADIUS; x++) {
            for (int z = cz - LOAD_RADIUS; z <= cz + LOAD_RADIUS; z++) {
                getChunk(x, z);
            }
        }
    }

    /**
     * Only loads chunks around players and ticks entities. Minecraft's level tick also runs block
     * ticks, weather and time.
     */
    public void tick() {
        for (Entity entity : List.copyOf(entities())) {
            if (entity instanceof ServerPlayer player) {
                loadAround(player);
            }
            if (!entity.isRemoved()) {
                entity.m_8119_();
            }
        }
    }

    public void save() throws IOException {
        for (LevelChunk chunk : loadedChunks()) {
            if (chunk.isModified()) {
                NbtIo.write(chunk.saveToTag(), chunkFile(chunk.chunkX(), chunk.chunkZ()));
                chunk.markSaved();
            }
        }
        storage.save();
    }
}
