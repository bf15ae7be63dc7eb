// Stand-in for Minecraft's Level (1.20.1): one dimension's chunks (kept once loaded) and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.Host;
import standin.Terrain;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final DimensionType type;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ItemStack> drops = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean clientSide) {
        this.dimension = dimension;
        this.type = type;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public DimensionType m_6042_() {
        return type;
    }

    /**
     * Fixed at -64, with the height fixed at 384, whatever the dimension; Minecraft takes both
     * from the DimensionType.
     */
    public int m_141937_() {
        return -64;
    }

    public int m_141928_() {
        return 384;
    }

    public int m_151558_() {
        return m_141937_() + m_141928_();
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), key -> createChunk(chunkX, chunkZ));
    }

    protected LevelChunk createChunk(int chunkX, int chunkZ) {
        return Terrain.generate(this, chunkX, chunkZ);
    }

    @Nullable
    public LevelChunk loadedChunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    public Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    /**
     * Ignores y, whereas Minecraft's isLoaded is false outside the build height.
     */
    public boolean m_46805_(BlockPos pos) {
        return loadedChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    public BlockState m_8055_(BlockPos pos) {
        return getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).getBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /**
     * Always null, whereas Minecraft returns the block entity at pos.
     */
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return null;
    }

    /**
     * Takes no update flags, whereas Minecraft's setBlock takes flags that decide neighbour
     * updates and client sync.
     */
    public boolean setBlock(BlockPos pos, BlockState state) {
        return getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).setBlockState(pos, state, false) != null;
    }

    public List<Entity> entities() {
        return entities;
    }

    /**
     * Always true, even for an entity already listed, whereas Minecraft's server level refuses one
     * whose UUID is already present.
     */
    public boolean m_7967_(Entity entity) {
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.m_20191_().intersects(box)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public void m_220400_(@Nullable Entity entity, GameEvent event, Vec3 pos) {
    }

    public void drop(ItemStack stack, Entity at) {
        drops.add(stack);
        Host.print(String.format("[drop] %s at %.1f %.1f %.1f", stack, at.m_20185_(), at.m_20186_(), at.m_20189_()));
    }

    public List<ItemStack> drops() {
        return drops;
    }
}
