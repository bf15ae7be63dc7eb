// Stand-in for net.minecraft.nbt.IntTag (Minecraft 1.20.1): an immutable int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    public byte id() {
        return INT;
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    public Number number() {
        return value;
    }
}
