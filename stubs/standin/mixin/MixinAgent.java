// Stand-in for Forge's mixin launch (ModLauncher's part): a Java agent that applies the mod's mixin
// config through the Mixin library as classes load, and reports what applied or failed.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final String[] SKIPPED = {"java/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "standin/mixin/"};
    private static final List<String> FAILURES = new CopyOnWriteArrayList<>();
    static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();
    private static volatile List<String> mixins;
    private static Set<Config> configs = Set.of();

    public static void premain(String configName, Instrumentation instrumentation) {
        MixinBootstrap.init();
        Mixins.addConfiguration(configName);
        configs = Set.copyOf(Mixins.getConfigs());
        MixinService.phases.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.factory.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || redefined != null || name == null || skipped(name) || test(domain)) {
                    return null;
                }
                try {
                    byte[] result = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    return result == bytes ? null : result;
                } catch (Throwable e) {
                    FAILURES.add(name.replace('/', '.') + ": " + reason(e));
                    return null;
                }
            }
        });
        readConfig(configName);
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // The tests' own classes are not the game's: Mixin would refuse the ones in the mixin package.
    private static boolean test(ProtectionDomain domain) {
        return domain != null && domain.getCodeSource() != null && domain.getCodeSource().getLocation().getPath().endsWith("/test-classes/");
    }

    private static String reason(Throwable e) {
        StringBuilder text = new StringBuilder(e.toString());
        while (e.getCause() != null && e.getCause() != e) {
            e = e.getCause();
            text.append(" <- ").append(e);
        }
        return text.toString();
    }

    // Loads (without initialising) every target of the configs, so their mixins apply now, and names those applied.
    public static synchronized List<String> applied() {
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) {
                try {
                    Class.forName(target.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    FAILURES.add(target + ": " + reason(e));
                }
            }
        }
        return List.copyOf(new TreeSet<>(APPLIED));
    }

    /**
     * Forge has no such check: this throws unless the agent ran, no transform or target load
     * failed, and every mixin listed under the config's "mixins" and "client" entries has applied.
     */
    public static void verify() {
        if (mixins == null) {
            throw new IllegalStateException("mixins not applied: start the JVM with -javaagent:<maps3d agent jar>=maps3d.mixins.json");
        }
        List<String> applied = applied();
        List<String> missing = mixins.stream().filter(name -> !applied.contains(name)).toList();
        if (!FAILURES.isEmpty() || !missing.isEmpty()) {
            throw new IllegalStateException("mixins failed to apply: " + FAILURES + ", not applied: " + missing);
        }
    }

    // Reads the mixins the config names for this side ("mixins" and "client").
    private static void readConfig(String config) {
        List<String> names = new ArrayList<>();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(config)) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String list : new String[] {"mixins", "client"}) {
                if (json.has(list)) {
                    json.getAsJsonArray(list).forEach(name -> names.add(name.getAsString()));
                }
            }
            mixins = List.copyOf(names);
        } catch (IOException e) {
            throw new IllegalStateException("reading " + config + " failed", e);
        }
    }
}
