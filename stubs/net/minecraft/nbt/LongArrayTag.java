// Stand-in for net.minecraft.nbt.LongArrayTag (Minecraft 1.20.1): a long array tag (the array is shared, copy() clones).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongArrayTag(long[] value) implements Tag {
    public byte id() {
        return LONG_ARRAY;
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (long v : value) {
            out.writeLong(v);
        }
    }

    public Tag copy() {
        return new LongArrayTag(value.clone());
    }
}
