/*
 * Persists one 3D map's definition (id, name, dimension, square block area, vertical range,
 * creation time, dynamic flag, snapshot revision and a set of chunk keys awaiting refresh) as a
 * SavedData entry named 3d_map_<id> in the dimension's data folder. get first migrates any file
 * stored under the older custom_mods_3d_map_ prefix, then loads or creates the entry and returns
 * null when the stored id differs. load accepts the current layout and older chunk-based ones and
 * calls m_77762_ for old data, while m_7176_ writes only current keys. deleteFile removes the
 * current, backup and legacy files for an id.
 */
package com.garbemex.maps3d.map3d;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public final class Map3DSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LEGACY_PREFIX = "custom_mods_3d_map_";
    public static final int DEFAULT_AREA_CHUNKS = 4;
    public static final int DEFAULT_CAPTURE_HEIGHT = 256;
    /**
     * -1 marks data with no stored id; get turns the resulting mismatch into null.
     */
    private int id = -1;
    private String name = "";
    private ResourceLocation dimension = new ResourceLocation("minecraft", "overworld");
    private int startX;
    private int startZ;
    private int areaChunks = DEFAULT_AREA_CHUNKS;
    private int baseY;
    private int height = DEFAULT_CAPTURE_HEIGHT;
    private long createdGameTime;
    private boolean dynamic;
    /**
     * Set by create and load; afterwards only setSnapshotRevision changes it, and only upward.
     */
    private long snapshotRevision;
    /**
     * Stored as a long array under DirtyChunks; duplicates collapse and order is not kept.
     */
    private final Set<Long> dirtyChunks = new HashSet<>();

    public boolean dynamic() { return dynamic; }
    public long snapshotRevision() { return snapshotRevision; }
    /**
     * Math.max keeps the revision from going backwards: passing 100 when it is 250 leaves 250, yet
     * m_77762_ is still called.
     */
    public void setSnapshotRevision(long revision) { snapshotRevision = Math.max(snapshotRevision, revision); m_77762_(); }
    /**
     * Returns a copy so callers can iterate while markChunkDirty or clearDirtyChunks change the
     * live set.
     */
    public Set<Long> dirtyChunks() { return Set.copyOf(dirtyChunks); }
    public void markChunkDirty(long chunk) { dirtyChunks.add(chunk); m_77762_(); }
    /**
     * Removes only the given chunks, so a chunk marked again after the caller took its copy stays
     * dirty.
     */
    public void clearDirtyChunks(Set<Long> chunks) { dirtyChunks.removeAll(chunks); m_77762_(); }

    public static String fileName(int id) { return "3d_map_" + id; }

    public static Map3DSavedData create(int id, String name, ResourceLocation dimension, int x, int z, int areaChunks, int baseY, int height, long createdGameTime, boolean dynamic) {
        Map3DSavedData data = new Map3DSavedData();
        data.id = id;
        data.name = name;
        data.dimension = dimension;
        data.startX = x;
        data.startZ = z;
        data.areaChunks = areaChunks;
        data.baseY = baseY;
        data.height = height;
        data.createdGameTime = createdGameTime;
        data.dynamic = dynamic;
        // New maps start at wall-clock milliseconds rather than zero, so through the max rule in
        // setSnapshotRevision a later revision must exceed this to register.
        data.snapshotRevision = System.currentTimeMillis();
        data.m_77762_();
        return data;
    }

    @Nullable public static Map3DSavedData get(ServerLevel level, int id) {
        migrateLegacyFile(level, LEGACY_PREFIX + id, fileName(id));
        // Data built by Map3DSavedData::new keeps id -1, so the check below turns a map with no
        // stored data into null.
        Map3DSavedData data = level.m_8895_().m_164861_(Map3DSavedData::load, Map3DSavedData::new, fileName(id));
        return data.id == id ? data : null;
    }

    public static Map3DSavedData load(CompoundTag tag) {
        Map3DSavedData data = new Map3DSavedData();
        // Without an Id key the data keeps -1 and get returns null for it.
        data.id = tag.m_128441_("Id") ? tag.m_128451_("Id") : -1;
        data.name = tag.m_128461_("Name");
        // When parsing yields null, the overworld default stays.
        ResourceLocation parsed = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        if (parsed != null) data.dimension = parsed;
        // The older layout stored a chunk coordinate; multiplying by 16 gives its block origin,
        // e.g. StartChunkX -3 becomes startX -48.
        data.startX = tag.m_128441_("StartX") ? tag.m_128451_("StartX") : tag.m_128451_("StartChunkX") * 16;
        data.startZ = tag.m_128441_("StartZ") ? tag.m_128451_("StartZ") : tag.m_128451_("StartChunkZ") * 16;
        // Stored values pass through Map3DSettings.validGrid and validHeight, while absent keys
        // fall back to the defaults.
        data.areaChunks = tag.m_128441_("AreaChunks")
                ? Map3DSettings.validGrid(tag.m_128451_("AreaChunks")) : DEFAULT_AREA_CHUNKS;
        data.baseY = tag.m_128451_("BaseY");
        data.height = tag.m_128441_("Height")
                ? Map3DSettings.validHeight(tag.m_128451_("Height")) : DEFAULT_CAPTURE_HEIGHT;
        data.createdGameTime = tag.m_128454_("CreatedGameTime");
        data.dynamic = tag.m_128471_("Dynamic");
        data.snapshotRevision = tag.m_128454_("SnapshotRevision");
        for (long chunk : tag.m_128467_("DirtyChunks")) data.dirtyChunks.add(chunk);
        // Data in an older layout gets rewritten in the current one on the next save.
        if (tag.m_128441_("StartChunkX") || tag.m_128441_("StartChunkZ")
                || tag.m_128441_("CenterX") || tag.m_128441_("CenterZ") || tag.m_128441_("Metadata")) {
            data.m_77762_();
        }
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Id", id);
        tag.m_128359_("Name", name);
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128405_("StartX", startX);
        tag.m_128405_("StartZ", startZ);
        tag.m_128405_("AreaChunks", areaChunks);
        tag.m_128405_("BaseY", baseY);
        tag.m_128405_("Height", height);
        tag.m_128356_("CreatedGameTime", createdGameTime);
        tag.m_128379_("Dynamic", dynamic);
        tag.m_128356_("SnapshotRevision", snapshotRevision);
        // Taken from a HashSet, so the array order can change between saves.
        tag.m_128388_("DirtyChunks", dirtyChunks.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public static void deleteFile(ServerLevel level, int id) {
        try {
            Files.deleteIfExists(dataFile(level, fileName(id)));
            Files.deleteIfExists(dataFile(level, fileName(id) + ".dat_old"));
            Files.deleteIfExists(dataFile(level, LEGACY_PREFIX + id));
        } catch (IOException exception) {
            LOGGER.warn("Could not delete saved data for 3D map {}", id, exception);
        }
    }

    static void migrateLegacyFile(ServerLevel level, String legacyName, String currentName) {
        Path legacy = dataFile(level, legacyName);
        Path legacyBackup = dataFile(level, legacyName + ".dat_old");
        Path current = dataFile(level, currentName);
        // Returns unless a legacy file or its .dat_old backup exists; after a successful migration
        // both are gone, so later calls stop here.
        if (!Files.isRegularFile(legacy) && !Files.isRegularFile(legacyBackup)) return;
        try {
            Files.createDirectories(current.getParent());
            // An existing current file wins and the legacy copies are deleted; otherwise the
            // primary legacy file is preferred, and when only the backup exists it is moved in as
            // the current file.
            if (Files.exists(current)) {
                Files.deleteIfExists(legacy);
                Files.deleteIfExists(legacyBackup);
            } else if (Files.isRegularFile(legacy)) {
                Files.move(legacy, current);
                Files.deleteIfExists(legacyBackup);
            } else {
                Files.move(legacyBackup, current);
            }
        } catch (IOException exception) {
            // Failure is only logged, and get goes on with whatever the current file holds.
            LOGGER.warn("Could not migrate saved data {} to {}", legacyName, currentName, exception);
        }
    }

    private static Path dataFile(ServerLevel level, String name) {
        Path dimensionRoot = DimensionType.m_196975_(
                level.m_46472_(), level.m_7654_().m_129843_(LevelResource.f_78182_));
        // Names ending in .dat_old are used as is and others get .dat, so fileName(id) maps to
        // 3d_map_<id>.dat and fileName(id) plus .dat_old to its backup.
        String fileName = name.endsWith(".dat_old") ? name : name + ".dat";
        return dimensionRoot.resolve("data").resolve(fileName);
    }

    public int id() { return id; }
    public String name() { return name; }
    public ResourceLocation dimension() { return dimension; }
    public int startX() { return startX; }
    public int startZ() { return startZ; }
    /**
     * floorDiv rounds toward negative infinity, so startX -1 lies in chunk -1, not 0.
     */
    public int startChunkX() { return Math.floorDiv(startX, 16); }
    public int startChunkZ() { return Math.floorDiv(startZ, 16); }
    public int areaChunks() { return areaChunks; }
    public int widthBlocks() { return areaChunks * 16; }
    /**
     * Counts the chunks touched by the blocks startX through startX+width-1: startX 8 with 4
     * chunks gives width 64 and last block 71, so chunks 0 to 4, which is 5 rather than 4 when the
     * start is not chunk-aligned.
     */
    public int sourceChunkCountX() { return Math.floorDiv(startX + widthBlocks() - 1, 16) - startChunkX() + 1; }
    public int sourceChunkCountZ() { return Math.floorDiv(startZ + widthBlocks() - 1, 16) - startChunkZ() + 1; }
    public int baseY() { return baseY; }
    public int height() { return height; }
    public long createdGameTime() { return createdGameTime; }
    /**
     * Half the width in blocks is areaChunks*16/2 = areaChunks*8, so startX 0 with 4 chunks gives
     * a center of 32.0.
     */
    public double centerX() { return startX + areaChunks * 8.0; }
    public double centerZ() { return startZ + areaChunks * 8.0; }
}
