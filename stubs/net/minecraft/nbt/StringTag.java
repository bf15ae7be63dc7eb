// Stand-in for net.minecraft.nbt.StringTag (Minecraft 1.20.1): an immutable string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public byte id() {
        return STRING;
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }
}
