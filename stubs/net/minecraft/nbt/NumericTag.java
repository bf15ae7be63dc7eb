// Stand-in for net.minecraft.nbt.NumericTag (Minecraft 1.20.1): the number tags, read as any number type.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number number();
}
