// Stand-in for net.minecraft.nbt.ByteArrayTag (Minecraft 1.20.1): a byte array tag (the array is shared, copy() clones).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteArrayTag(byte[] value) implements Tag {
    public byte id() {
        return BYTE_ARRAY;
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    public Tag copy() {
        return new ByteArrayTag(value.clone());
    }
}
