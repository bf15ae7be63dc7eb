// Stand-in for net.minecraft.network.FriendlyByteBuf (Minecraft 1.20.1): a Netty ByteBuf wrapper with var-ints,
// length-prefixed strings/byte arrays/ids and enums as var-int ordinals; maximum lengths are enforced.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

/**
 * Wraps a Netty ByteBuf rather than extending it as Minecraft's FriendlyByteBuf does, so only the
 * methods below exist.
 */
public class FriendlyByteBuf {
    private final ByteBuf buffer;

    public FriendlyByteBuf(ByteBuf buffer) {
        this.buffer = buffer;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        // Throws IllegalArgumentException and does not check the UTF-8 byte length. Minecraft
        // throws EncoderException and also rejects more than three bytes per allowed character.
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        return m_130087_(value.getBytes(StandardCharsets.UTF_8));
    }

    public String m_130136_(int maxLength) {
        String value = new String(m_130101_(maxLength * 3), StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("String too long (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130072_(id.toString(), 32767);
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(32767));
    }

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        buffer.writeBytes(bytes);
        return this;
    }

    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength || length > buffer.readableBytes()) {
            throw new IllegalStateException("Byte array length " + length + " over limit " + maxLength
                    + " or readable " + buffer.readableBytes());
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        int ordinal = m_130242_();
        T[] values = type.getEnumConstants();
        // Fails with IllegalStateException here. Minecraft indexes the constants unchecked and
        // gets ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalStateException("Bad " + type.getSimpleName() + " ordinal " + ordinal);
        }
        return values[ordinal];
    }

    public FriendlyByteBuf writeInt(int value) {
        buffer.writeInt(value);
        return this;
    }

    public FriendlyByteBuf writeLong(long value) {
        buffer.writeLong(value);
        return this;
    }

    public FriendlyByteBuf writeDouble(double value) {
        buffer.writeDouble(value);
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        buffer.writeBoolean(value);
        return this;
    }

    public int readInt() {
        return buffer.readInt();
    }

    public long readLong() {
        return buffer.readLong();
    }

    public double readDouble() {
        return buffer.readDouble();
    }

    public boolean readBoolean() {
        return buffer.readBoolean();
    }
}
