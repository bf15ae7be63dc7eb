// Stand-in for net.minecraft.nbt.NbtOps (Minecraft 1.20.1): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();

    private NbtOps() {
    }

    public Tag createString(String value) {
        return new StringTag(value);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error("not a string: " + input);
    }

    /**
     * This takes a List, and createMap below takes a String-keyed Map, whereas DataFixerUpper's
     * DynamicOps.createList takes a Stream and its createMap takes Tag keys.
     */
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag l ? DataResult.success(new ArrayList<>(l)) : DataResult.error("not a list: " + input);
    }

    public Tag createLongArray(long[] values) {
        return new LongArrayTag(values);
    }

    public DataResult<long[]> getLongArray(Tag input) {
        return input instanceof LongArrayTag a ? DataResult.success(a.value()) : DataResult.error("not a long array: " + input);
    }

    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::m_128365_);
        return tag;
    }

    public DataResult<Tag> get(Tag map, String key) {
        Tag value = map instanceof CompoundTag c ? c.get(key) : null;
        return value != null ? DataResult.success(value) : DataResult.error("no key " + key + " in " + map);
    }
}
