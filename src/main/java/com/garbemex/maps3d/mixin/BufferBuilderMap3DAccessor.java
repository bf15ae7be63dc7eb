/*
 * Mixin accessor interface that exposes private fields of BufferBuilder: it can read and overwrite
 * the vertex count, set the offset of the next element, and return the backing ByteBuffer.
 */
package com.garbemex.maps3d.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public interface BufferBuilderMap3DAccessor {
    /**
     * The getter and the setter both map to the same vertices field, so a value written through
     * the setter is what the getter returns next.
     */
    @Accessor("vertices")
    int maps3d$vertexCount();

    @Accessor("vertices")
    void maps3d$vertexCount(int vertices);

    @Accessor("nextElementByte")
    void maps3d$nextElementByte(int nextElementByte);

    @Accessor("buffer")
    ByteBuffer maps3d$buffer();
}
