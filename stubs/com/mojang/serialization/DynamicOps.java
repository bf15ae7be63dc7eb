// Stand-in for com.mojang.serialization.DynamicOps (DataFixerUpper): the few shapes the stand-in's codecs read and write.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createList(List<T> values);

    DataResult<List<T>> getList(T input);

    T createLongArray(long[] values);

    DataResult<long[]> getLongArray(T input);

    T createMap(Map<String, T> entries);

    DataResult<T> get(T map, String key);
}
