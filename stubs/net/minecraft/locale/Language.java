// Stand-in for Minecraft's Language (1.20.1): en_us texts from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Language {
    private static final List<String> NAMESPACES = List.of("minecraft", "maps3d");
    private static Language instance;
    private final Map<String, String> texts = new HashMap<>();

    /**
     * Always holds the en_us texts, loaded once from every matching file. Minecraft's client
     * instead installs the texts of the selected language.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load(Language.class.getClassLoader());
        }
        return instance;
    }

    // The text for a key, or the key itself when no file has it.
    public String get(String key) {
        return texts.getOrDefault(key, key);
    }

    private void load(ClassLoader loader) {
        try {
            for (String namespace : NAMESPACES) {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            texts.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
