// Stand-in for Forge's mod loading (FML): finds the mod beside META-INF/mods.toml, constructs it and fires the loading events.
package standin.forge;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import standin.Host;
import standin.mixin.MixinAgent;

/**
 * Loads mods in one synchronous pass on the caller's thread, finding them by scanning the class
 * folder beside each mods.toml rather than through Forge's mod discovery.
 */
public final class ModLoader {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final Pattern MOD_ID = Pattern.compile("\\s*modId\\s*=\\s*\"([^\"]+)\".*");
    /**
     * A single bus shared by every mod, where Forge gives each mod container its own mod event
     * bus.
     */
    private static final EventBus MOD_BUS = new EventBus("mod");
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TABS = new HashMap<>();
    private static final Map<EntityType<?>, EntityRendererProvider<?>> RENDERERS = new LinkedHashMap<>();
    private static boolean loaded;

    public static IEventBus modBus() {
        return MOD_BUS;
    }

    public static List<ItemStack> creativeTab(ResourceKey<CreativeModeTab> key) {
        return TABS.getOrDefault(key, List.of());
    }

    public static Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
        return Collections.unmodifiableMap(RENDERERS);
    }

    public static synchronized void loadMods() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            List<String> modIds = new ArrayList<>();
            ClassLoader loader = ModLoader.class.getClassLoader();
            for (URL toml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                List<String> ids = readModIds(toml);
                modIds.addAll(ids);
                construct(ids, annotatedClasses(toml), loader);
            }
            if (modIds.isEmpty()) {
                throw new IllegalStateException("no mod found: META-INF/mods.toml is missing from the class path");
            }
            fireLoadingEvents();
            modIds.forEach(ModLoader::printSummary);
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("loading mods failed", e);
        }
    }

    // The modId lines of the [[mods]] sections (dependency sections name other mods).
    private static List<String> readModIds(URL toml) throws IOException {
        List<String> ids = new ArrayList<>();
        String section = "";
        try (InputStream in = toml.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                Matcher id = MOD_ID.matcher(line);
                if (line.strip().startsWith("[")) {
                    section = line.strip();
                } else if (section.equals("[[mods]]") && id.matches()) {
                    ids.add(id.group(1));
                }
            }
        }
        return ids;
    }

    // Class names in the class folder holding mods.toml whose bytes carry @Mod or @EventBusSubscriber.
    private static List<String> annotatedClasses(URL toml) throws IOException, URISyntaxException {
        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString();
                if (isCandidate(name) && isAnnotated(Files.readAllBytes(file))) {
                    names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                }
            }
        }
        return names;
    }

    private static boolean isCandidate(String path) {
        return path.endsWith(".class") && !("/" + path).contains("/mixin/");
    }

    private static boolean isAnnotated(byte[] bytes) {
        boolean[] found = {false};
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                found[0] |= descriptor.equals(MOD) || descriptor.equals(SUBSCRIBER);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }

    // Constructs each @Mod class, then puts the @SubscribeEvent methods of its subscribers on their bus (both sides run here).
    private static void construct(List<String> modIds, List<String> classNames, ClassLoader loader) throws ReflectiveOperationException {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : classNames) {
            classes.add(Class.forName(name, false, loader));
        }
        for (String id : modIds) {
            Class<?> modClass = classes.stream()
                    .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(id))
                    .findFirst().orElseThrow(() -> new IllegalStateException("no @Mod(\"" + id + "\") class beside mods.toml"));
            modClass.getDeclaredConstructor().newInstance();
            for (Class<?> c : classes) {
                Mod.EventBusSubscriber subscriber = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber != null && subscriber.modid().equals(id)) {
                    (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : (EventBus) MinecraftForge.EVENT_BUS).register(c);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void fireLoadingEvents() throws IllegalAccessException {
        // Only the item and entity-type registries get a registration event here, where Forge
        // fires one for every registry.
        MOD_BUS.post(new RegistryEvent(ForgeRegistries.ITEMS));
        MOD_BUS.post(new RegistryEvent(ForgeRegistries.ENTITY_TYPES));
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        MOD_BUS.post(setup);
        setup.runWork();
        for (Field field : CreativeModeTabs.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                ResourceKey<CreativeModeTab> key = (ResourceKey<CreativeModeTab>) field.get(null);
                BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(key);
                MOD_BUS.post(event);
                TABS.put(key, List.copyOf(event.entries()));
            }
        }
        MOD_BUS.post(new EntityRenderersEvent.RegisterRenderers(RENDERERS));
    }

    private static void printSummary(String modId) {
        List<String> packets = new ArrayList<>();
        for (SimpleChannel channel : NetworkRegistry.channels()) {
            if (channel.name().toString().startsWith(modId + ":")) {
                packets.add(channel.messageCount() + " packets on " + channel.name() + " protocol \"" + channel.version() + "\"");
            }
        }
        Host.print("[forge] loaded mod " + modId + ": items " + ids(ForgeRegistries.ITEMS, modId)
                + ", entity types " + ids(ForgeRegistries.ENTITY_TYPES, modId) + ", " + String.join(", ", packets)
                + ", mixins applied " + MixinAgent.applied());
    }

    private static List<String> ids(IForgeRegistry<?> registry, String modId) {
        return registry.keys().stream().map(ResourceLocation::toString).filter(k -> k.startsWith(modId + ":")).toList();
    }
}
