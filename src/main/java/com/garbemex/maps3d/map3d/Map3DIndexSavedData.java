/*
 * Keeps one persistent index per server in the overworld's data storage. It maps area keys to map
 * ids and map ids to their dimensions, and hands out new ids from a counter. get moves a legacy
 * file into place and runs storage cleanup before loading. Every mutator calls m_77762_ after
 * changing the tables.
 */
package com.garbemex.maps3d.map3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class Map3DIndexSavedData extends SavedData {
    private static final String FILE_NAME = "3d_map_index";
    private static final String LEGACY_FILE_NAME = "custom_mods_3d_map_index";

    /**
     * The next id to hand out. load clamps a negative stored value to 0.
     */
    private int nextId;

    /**
     * In load, the text before the first '|' of each key is read as the map's dimension.
     */
    private final Map<String, Integer> areaMapIds = new HashMap<>();

    private final Map<Integer, ResourceLocation> mapDimensions = new HashMap<>();

    /**
     * Whatever level is passed in, it resolves the overworld, so every dimension shares one index.
     * Migration and cleanup run on every call.
     */
    public static Map3DIndexSavedData get(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        Map3DSavedData.migrateLegacyFile(overworld, LEGACY_FILE_NAME, FILE_NAME);
        Map3DStaticStorage.cleanupLegacyFiles(overworld);
        return overworld.m_8895_().m_164861_(
                Map3DIndexSavedData::load, Map3DIndexSavedData::new, FILE_NAME);
    }

    /**
     * Area keys supply a fallback dimension through putIfAbsent, and entries in Maps then override
     * it. A key "a:b|c" gives dimension a:b; a key without '|' is parsed whole. Unparsable
     * dimensions and non-numeric Maps keys are skipped. When the tag has no Maps compound,
     * m_77762_ is called so the rebuilt table is written back.
     */
    public static Map3DIndexSavedData load(CompoundTag tag) {
        Map3DIndexSavedData data = new Map3DIndexSavedData();
        data.nextId = Math.max(0, tag.m_128451_("NextId"));
        CompoundTag areas = tag.m_128469_("Areas");
        for (String key : areas.m_128431_()) {
            int id = areas.m_128451_(key);
            data.areaMapIds.put(key, id);
            int separator = key.indexOf('|');
            ResourceLocation dimension = ResourceLocation.m_135820_(
                    separator < 0 ? key : key.substring(0, separator));
            if (dimension != null) data.mapDimensions.putIfAbsent(id, dimension);
        }
        CompoundTag maps = tag.m_128469_("Maps");
        for (String key : maps.m_128431_()) {
            try {
                int id = Integer.parseInt(key);
                ResourceLocation dimension = ResourceLocation.m_135820_(maps.m_128461_(key));
                if (dimension != null) data.mapDimensions.put(id, dimension);
            } catch (NumberFormatException ignored) {
            }
        }
        if (!tag.m_128441_("Maps")) data.m_77762_();
        return data;
    }

    @Nullable
    public Integer findArea(String areaKey) {
        return areaMapIds.get(areaKey);
    }

    public void assignArea(String areaKey, int mapId, ResourceLocation dimension) {
        areaMapIds.put(areaKey, mapId);
        mapDimensions.put(mapId, dimension);
        m_77762_();
    }

    /**
     * Returns the current counter and then advances it, so a fresh index hands out 0, then 1.
     */
    public int allocate() {
        int id = nextId++;
        m_77762_();
        return id;
    }

    /**
     * Checks the id-to-dimension table, so an id with no area key still counts.
     */
    public boolean contains(int mapId) {
        return mapDimensions.containsKey(mapId);
    }

    @Nullable
    public ResourceLocation dimension(int mapId) {
        return mapDimensions.get(mapId);
    }

    /**
     * Builds a new list on every call, in the order the HashMap iterates.
     */
    public List<MapReference> maps() {
        List<MapReference> maps = new ArrayList<>();
        mapDimensions.forEach((id, dimension) -> maps.add(new MapReference(id, dimension)));
        return maps;
    }

    /**
     * Also drops every area key pointing at the id. An unknown id returns false and calls nothing.
     */
    public boolean remove(int mapId) {
        if (mapDimensions.remove(mapId) == null) return false;
        areaMapIds.entrySet().removeIf(entry -> entry.getValue() == mapId);
        m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("NextId", nextId);
        CompoundTag areas = new CompoundTag();
        areaMapIds.forEach(areas::m_128405_);
        tag.m_128365_("Areas", areas);
        CompoundTag maps = new CompoundTag();
        mapDimensions.forEach((id, dimension) -> maps.m_128359_(id.toString(), dimension.toString()));
        tag.m_128365_("Maps", maps);
        return tag;
    }

    public record MapReference(int id, ResourceLocation dimension) {
    }
}
