/*
 * The mod's mixins at work through lines typed to the stand-in host: a block set in a dynamic map's
 * area marks its chunk dirty in the map's saved data (LevelChunk mixin), and a 3D map item frame
 * asks for the map=true frame model only while it holds an initialized map (ItemFrameRenderer mixin).
 */
package com.garbemex.maps3d.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.maps3d.map3d.Map3DSavedData;
import com.garbemex.maps3d.map3d.Map3DService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class Map3DMixinsTest {
    @TempDir static Path root;
    private static Host host;

    // A blank map used, Mode switched to dynamic, Generate: map #0 covers chunks 0..3 x 0..3.
    @BeforeAll
    static void generateDynamicMap() {
        host = Host.start(root);
        run("creative", "pick 1", "use", "click 100 60", "click 150 220", "tick 20");
        assertTrue(map().dynamic());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    // Inside the area: dirty. An equal state (chunk 1,1) and a block outside the area: not.
    @Test
    void onlyARealChangeInsideTheAreaMarksItsChunkDirty() {
        List<String> out = run("setblock 5 70 5 glass", "setblock 20 70 20 air", "setblock 100 70 5 glass");
        assertTrue(out.contains("no change at 20 70 20: already minecraft:air"), out::toString);
        assertEquals(Set.of(ChunkPos.m_45589_(0, 0)), map().dirtyChunks());
    }

    // Empty frame, initialized map, blank map.
    @Test
    void onlyAnInitializedMapGetsTheMapFrameModel() {
        run("slot 1", "pick 2", "useon 3 63 3 up");
        assertEquals("minecraft:item_frame#map=false", frameModel());
        run("slot 0", "frame put");
        assertEquals("minecraft:item_frame#map=true", frameModel());
        run("frame take", "slot 2", "pick 1", "frame put");
        assertEquals("minecraft:item_frame#map=false", frameModel());
    }

    private static String frameModel() {
        String line = run("render frames").get(0);
        return line.substring(line.indexOf("model ") + 6);
    }

    private static Map3DSavedData map() {
        return Map3DService.getMap(Minecraft.m_91087_().m_91092_(), 0);
    }

    private static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(host.run(line));
        }
        return out;
    }
}
