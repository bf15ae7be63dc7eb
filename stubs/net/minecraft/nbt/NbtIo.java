// Stand-in for net.minecraft.nbt.NbtIo (Minecraft 1.20.1): reads and writes a CompoundTag file (gzip, own layout).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    public static void write(CompoundTag tag, Path file) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            // The root compound is written without the leading type byte and empty name that
            // Minecraft writes, so neither can read the other's files.
            tag.write(out);
        }
    }

    public static CompoundTag read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            return (CompoundTag) readTag(Tag.COMPOUND, in);
        }
    }

    static Tag readTag(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.BYTE: return new ByteTag(in.readByte());
            case Tag.INT: return new IntTag(in.readInt());
            case Tag.LONG: return new LongTag(in.readLong());
            case Tag.STRING: return new StringTag(in.readUTF());
            case Tag.BYTE_ARRAY: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.LONG_ARRAY: {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                return new LongArrayTag(longs);
            }
            case Tag.LIST: {
                byte elementType = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(readTag(elementType, in));
                }
                return list;
            }
            case Tag.COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.END; t = in.readByte()) {
                    String key = in.readUTF();
                    compound.m_128365_(key, readTag(t, in));
                }
                return compound;
            }
            // Short, float, double and int-array ids (2, 5, 6, 11), which Minecraft reads, fail
            // here as unknown.
            default: throw new IOException("unknown tag type " + type);
        }
    }
}
