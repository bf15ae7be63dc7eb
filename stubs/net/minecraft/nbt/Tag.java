// Stand-in for net.minecraft.nbt.Tag (Minecraft 1.20.1): one value of the NBT tree, written in the stand-in's own format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte END = 0, BYTE = 1, INT = 3, LONG = 4, BYTE_ARRAY = 7, STRING = 8, LIST = 9, COMPOUND = 10,
            LONG_ARRAY = 12;

    byte id();

    void write(DataOutput out) throws IOException;

    default Tag copy() {
        return this;
    }
}
