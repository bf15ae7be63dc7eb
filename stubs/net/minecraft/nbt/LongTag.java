// Stand-in for net.minecraft.nbt.LongTag (Minecraft 1.20.1): an immutable long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    public byte id() {
        return LONG;
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    public Number number() {
        return value;
    }
}
