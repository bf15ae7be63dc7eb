/*
 * L1 and L2: the host loads the mod the way Forge does (registries, common setup, creative tab,
 * renderers, subscribers, the channel and the mixins), and the creative tab hands out both items.
 */
package com.garbemex.maps3d.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.maps3d.registry.ModEntities;
import com.garbemex.maps3d.registry.ModItems;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.forge.ModLoader;

class Maps3DForgeTest {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static Host host;

    // The mod loads once per JVM, so start-up is watched once for both tests.
    @BeforeAll
    static void start(@TempDir Path root) {
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            host = Host.start(root);
        } finally {
            System.setOut(out);
        }
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void startUpLoadsTheModLikeForge() {
        assertTrue(printed.toString().contains("[forge] loaded mod maps3d: items [maps3d:map_3d, maps3d:map_3d_item_frame],"
                + " entity types [maps3d:map_3d_item_frame], 11 packets on maps3d:main protocol \"2\", mixins applied"
                + " [BufferBuilderMap3DAccessor, ItemFrameRendererMap3DMixin, LevelChunkMap3DUpdateMixin]"), printed::toString);
        // Common setup installed the registered objects; the client mod-bus subscriber gave the frame its renderer.
        assertSame(ForgeRegistries.ITEMS.getValue(new ResourceLocation("maps3d", "map_3d")), ModItems.map3D());
        assertTrue(ModLoader.entityRenderers().containsKey(ModEntities.map3DItemFrame()));
        // The game-bus subscriber registered the command tree.
        assertEquals("[chat] 3D map commands:", host.run("/3d_map help").get(0));
    }

    @Test
    void creativeTabListsBothItemsInOrder() {
        assertEquals(List.of("tab minecraft:tools_and_utilities", "  1. 1 maps3d:map_3d \"3D Map\"",
                "  2. 1 maps3d:map_3d_item_frame \"3D Map Item Frame\""), host.run("creative"));
        assertEquals(List.of("slot 0: 1 maps3d:map_3d_item_frame \"3D Map Item Frame\""), host.run("pick 2"));
    }
}
