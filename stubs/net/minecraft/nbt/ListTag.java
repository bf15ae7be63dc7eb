// Stand-in for net.minecraft.nbt.ListTag (Minecraft 1.20.1): a list of tags that all have one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    public byte id() {
        return LIST;
    }

    public byte elementType() {
        return items.isEmpty() ? END : items.get(0).id();
    }

    public Tag get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public void add(int index, Tag tag) {
        if (!items.isEmpty() && tag.id() != elementType()) {
            // Throws IllegalArgumentException, where Minecraft's ListTag throws
            // UnsupportedOperationException for a mismatched type.
            throw new IllegalArgumentException("list of type " + elementType() + " cannot hold type " + tag.id());
        }
        items.add(index, tag);
    }

    public Tag set(int index, Tag tag) {
        Tag old = remove(index);
        add(index, tag);
        return old;
    }

    public Tag remove(int index) {
        return items.remove(index);
    }

    public CompoundTag m_128728_(int index) {
        // A negative index throws here. Minecraft returns an empty CompoundTag for any index out
        // of range.
        return index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(size());
        for (Tag tag : items) {
            tag.write(out);
        }
    }

    public ListTag copy() {
        ListTag copy = new ListTag();
        items.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }
}
