// Stand-in for net.minecraft.nbt.ByteTag (Minecraft 1.20.1): an immutable byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public byte id() {
        return BYTE;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    public Number number() {
        return value;
    }
}
