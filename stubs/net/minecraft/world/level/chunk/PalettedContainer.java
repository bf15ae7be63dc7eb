// Stand-in for net.minecraft.world.level.chunk.PalettedContainer (Minecraft 1.20.1): a 16^3 cube of values as a palette
// plus one index per cell; its codec writes {"palette": [...], "data": long[]} (data left out for a single value).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.IdMapper;

public class PalettedContainer<T> {
    private final Strategy strategy;
    private final List<T> palette = new ArrayList<>();
    private short[] indices;

    public PalettedContainer(T value, Strategy strategy) {
        this.strategy = strategy;
        palette.add(value);
    }

    private int index(int x, int y, int z) {
        return (y * strategy.side + z) * strategy.side + x;
    }

    /**
     * Calls lock on the container, whereas Minecraft's container throws when two threads use it at
     * once.
     */
    public synchronized T m_63087_(int x, int y, int z) {
        return palette.get(indices == null ? 0 : indices[index(x, y, z)]);
    }

    public synchronized T set(int x, int y, int z, T value) {
        T old = m_63087_(x, y, z);
        if (old != value) {
            int id = palette.indexOf(value);
            if (id < 0) {
                id = palette.size();
                palette.add(value);
            }
            if (indices == null) {
                indices = new short[strategy.side * strategy.side * strategy.side];
            }
            indices[index(x, y, z)] = (short) id;
        }
        return old;
    }

    public synchronized boolean isOnly(T value) {
        if (indices == null) {
            return palette.get(0) == value;
        }
        for (short id : indices) {
            if (palette.get(id) != value) {
                return false;
            }
        }
        return true;
    }

    /**
     * The ids mapper is never used: there is no global palette, and every value stays in the local
     * palette however many there are.
     */
    public static <T> Codec<PalettedContainer<T>> m_238371_(IdMapper<T> ids, Codec<T> codec, Strategy strategy, T fill) {
        return new Codec<>() {
            public <D> DataResult<PalettedContainer<T>> parse(DynamicOps<D> ops, D input) {
                DataResult<List<D>> entries = ops.get(input, "palette").flatMap(ops::getList);
                if (entries.result().isEmpty() || entries.result().get().isEmpty()) {
                    return DataResult.error("Missing or empty palette");
                }
                List<T> values = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (D entry : entries.result().get()) {
                    DataResult<T> value = codec.parse(ops, entry);
                    value.error().ifPresent(errors::add);
                    values.add(value.result().orElse(fill));
                }
                PalettedContainer<T> container = new PalettedContainer<>(values.get(0), strategy);
                DataResult<long[]> data = ops.get(input, "data").flatMap(ops::getLongArray);
                if (data.result().isPresent()) {
                    String error = container.unpack(values, data.result().get());
                    if (error != null) {
                        return DataResult.error(error);
                    }
                }
                return errors.isEmpty() ? DataResult.success(container) : DataResult.error(String.join("; ", errors), container);
            }

            public <D> DataResult<D> encodeStart(DynamicOps<D> ops, PalettedContainer<T> container) {
                Map<T, Integer> used = new LinkedHashMap<>();
                int[] cells = container.cells(used);
                List<D> entries = new ArrayList<>();
                for (T value : used.keySet()) {
                    DataResult<D> encoded = codec.encodeStart(ops, value);
                    if (encoded.result().isEmpty()) {
                        return encoded;
                    }
                    entries.add(encoded.result().get());
                }
                Map<String, D> map = new LinkedHashMap<>();
                map.put("palette", ops.createList(entries));
                if (used.size() > 1) {
                    map.put("data", ops.createLongArray(pack(cells, used.size())));
                }
                return DataResult.success(ops.createMap(map));
            }
        };
    }

    private synchronized int[] cells(Map<T, Integer> used) {
        int[] cells = new int[strategy.side * strategy.side * strategy.side];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = used.computeIfAbsent(palette.get(indices == null ? 0 : indices[i]), v -> used.size());
        }
        return cells;
    }

    private static int bits(int paletteSize) {
        // A palette of 2 gives 1 bit and a palette of 5 gives 3, whereas Minecraft's block-state
        // storage uses at least 4 bits per entry, so packed data here does not match a real
        // section's long array.
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    private static long[] pack(int[] cells, int paletteSize) {
        int bits = bits(paletteSize);
        int perLong = 64 / bits;
        long[] data = new long[(cells.length + perLong - 1) / perLong];
        for (int i = 0; i < cells.length; i++) {
            data[i / perLong] |= (long) cells[i] << (i % perLong * bits);
        }
        return data;
    }

    private String unpack(List<T> values, long[] data) {
        int bits = bits(values.size());
        int perLong = 64 / bits;
        int cells = strategy.side * strategy.side * strategy.side;
        if (data.length != (cells + perLong - 1) / perLong) {
            return "Invalid data length " + data.length + " for a palette of " + values.size();
        }
        palette.clear();
        palette.addAll(values);
        indices = new short[cells];
        for (int i = 0; i < cells; i++) {
            int id = (int) (data[i / perLong] >>> (i % perLong * bits) & ((1L << bits) - 1));
            if (id >= values.size()) {
                return "Palette index " + id + " out of range";
            }
            indices[i] = (short) id;
        }
        return null;
    }

    public static final class Strategy {
        public static final Strategy f_188137_ = new Strategy(16);
        private final int side;

        private Strategy(int side) {
            this.side = side;
        }
    }
}
