// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage (Minecraft 1.20.1): SavedData by name, loaded
// from <folder>/<name>.dat on first use and written back when dirty.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(String name) {
        return folder.resolve(name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = file(name);
            if (Files.isRegularFile(file)) {
                try {
                    // The whole file tag goes to load and save writes the bare tag, whereas
                    // Minecraft nests it under "data" with a DataVersion, so real .dat files do
                    // not read the same here.
                    data = load.apply(NbtIo.read(file));
                } catch (IOException e) {
                    LOGGER.error("Could not load saved data {}", file, e);
                }
            }
            if (data == null) {
                data = create.get();
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    public synchronized void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    public synchronized void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                try {
                    NbtIo.write(data.m_7176_(new CompoundTag()), file(name));
                    data.m_77760_(false);
                } catch (IOException e) {
                    LOGGER.error("Could not save saved data {}", name, e);
                }
            }
        });
    }
}
