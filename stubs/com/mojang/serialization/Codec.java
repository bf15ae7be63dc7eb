// Stand-in for com.mojang.serialization.Codec (DataFixerUpper): turns values into a DynamicOps form and back.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
}
