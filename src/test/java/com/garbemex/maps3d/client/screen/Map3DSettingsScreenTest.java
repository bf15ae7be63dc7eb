/*
 * Drives the 3D map settings screen the way a player does through the stand-in host: `use` with a
 * blank map opens it, clicks, drags, typing and keys reach its widgets, screenshots show its
 * preview, and Generate sends the settings. Positions are those of the default 427x240 GUI.
 */
package com.garbemex.maps3d.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.maps3d.map3d.Map3DConfig;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class Map3DSettingsScreenTest {
    private static final String GRID = "click 100 39";
    private static final String HEIGHT = "click 300 39";
    private static final String MODE = "click 100 61";
    private static final String POSITION = "click 300 61";
    private static final String START_X = "click 100 93";
    private static final String BASELINE = "click 327 93";
    private static final String GENERATE = "click 160 222";
    private static final String CANCEL = "click 265 222";

    @TempDir static Path root;
    private static Host host;

    @BeforeAll
    static void start() throws IOException {
        // Written before the mod first reads it: trimmed and case-insensitive.
        Files.createDirectories(root.resolve("game/config"));
        Files.writeString(modeFile(), " TRUE\n");
        host = Host.start(root);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @BeforeEach
    void blankMapAndDefaults() {
        if (!run("screen").contains("no screen")) {
            run("key esc");
        }
        Map3DConfig.gridChunks = 4;
        Map3DConfig.captureHeight = 256;
        Map3DConfig.fixedBaseline = "";
        Map3DConfig.positioned = false;
        Map3DConfig.startX = 0;
        Map3DConfig.startZ = 0;
        run("resize 854 480", "slot 0", "pick 1");
    }

    @Test
    void useWithBlankMapOpensTheFormWithTheSavedDefaults() {
        Map3DConfig.gridChunks = 8;
        Map3DConfig.captureHeight = 192;
        Map3DConfig.fixedBaseline = "70";
        Map3DConfig.positioned = true;
        Map3DConfig.startX = 100;
        Map3DConfig.startZ = -20;
        assertTrue(run("use").contains("client SUCCESS, server CONSUME"));
        String screen = run("screen");
        for (String shown : List.of("\"Grid: 8 x 8 chunks\"", "\"Height: 192 blocks\"", "\"Start: Positioned\"",
                "EditBox 45,84 106x18 \"100\"\n", "EditBox 159,84 106x18 \"-20\"\n", "\"70\"", "\"Generate\"", "\"Cancel\"")) {
            assertTrue(screen.contains(shown), shown + " in\n" + screen);
        }
    }

    @Test
    void modeIsReadFromAndWrittenToTheConfigFile() throws IOException {
        run("use");
        assertTrue(run("screen").contains("\"Mode: Dynamic\""));
        run(MODE);
        assertEquals("false", Files.readString(modeFile()));
        assertTrue(run("screen").contains("\"Mode: Static\""));
        run(MODE);
        assertEquals("true", Files.readString(modeFile()));
    }

    // Left click steps forward, right click back; both ends clamp. The automatic start follows the grid.
    @Test
    void gridAndHeightStepBothWaysAndClamp() {
        run("use", GRID + " right");
        assertTrue(run("screen").contains("\"Grid: 4 x 4 chunks\""));
        run(GRID);
        String screen = run("screen");
        assertTrue(screen.contains("\"Grid: 6 x 6 chunks\""));
        assertTrue(screen.contains("EditBox 45,84 106x18 \"-64\" inactive"), screen);
        for (int i = 0; i < 6; i++) {
            run(GRID);
        }
        run(GRID + " right");
        assertTrue(run("screen").contains("\"Grid: 14 x 14 chunks\""));
        for (int i = 0; i < 5; i++) {
            run(HEIGHT);
        }
        assertTrue(run("screen").contains("\"Height: 384 blocks\""));
        for (int i = 0; i < 9; i++) {
            run(HEIGHT + " right");
        }
        assertTrue(run("screen").contains("\"Height: 128 blocks\""));
    }

    // Typing is filtered to integers; dragging the preview moves the start against the drag,
    // 64 blocks over its 77 pixels, keeping the fraction between drag steps.
    @Test
    void positionedStartComesFromTypedAndDraggedCoordinates() {
        Map3DConfig.startX = 7;
        Map3DConfig.startZ = 9;
        run("use", START_X, "type 5");
        assertTrue(run("screen").contains("EditBox 45,84 106x18 \"0\" inactive"), "automatic boxes ignore typing");
        String saved = run(POSITION, "screen");
        assertTrue(saved.contains("\"7\"\n") && saved.contains("\"9\"\n"), "the saved pair comes back: " + saved);
        run(START_X, "key backspace", "type -3x2", "key tab", "key backspace", "type 5");
        String screen = run("screen");
        assertTrue(screen.contains("EditBox 45,84 106x18 \"-32\"\n") && screen.contains("\"5\" focused"), screen);
        run("drag 200 150 40 -20", "drag 0 0 1 1", "release 0 0");
        screen = run("screen");
        assertTrue(screen.contains("\"-66\"") && screen.contains("\"21\""), screen);
    }

    // Cancel keeps the form as defaults: baseline normalized, invalid start text replaced by the automatic start.
    @Test
    void cancelSavesTheDefaultsWithTheAutomaticStartForInvalidText() {
        run("use", GRID, HEIGHT + " right", POSITION, BASELINE, "type 064", START_X, "key backspace", "type -", CANCEL);
        assertTrue(run("screen").contains("no screen"));
        assertEquals(List.of(6, 224, "64", true, -64, -64), List.of(Map3DConfig.gridChunks, Map3DConfig.captureHeight,
                Map3DConfig.fixedBaseline, Map3DConfig.positioned, Map3DConfig.startX, Map3DConfig.startZ));
    }

    // Generate sends the form and closes the screen; a second Generate while the first map is still
    // being built (its mesh takes ticks after its transfer ends) is refused on the client and sends nothing.
    @Test
    void generateSendsTheSettingsAndIsRefusedWhileAGenerationRuns() {
        Map3DConfig.positioned = true;
        Map3DConfig.startX = -32;
        Map3DConfig.startZ = 16;
        run("use", GRID);
        String sent = run(GENERATE);
        assertTrue(sent.contains("[packet] Map3DSettingsC2SPacket -> server"));
        assertNull(Minecraft.m_91087_().f_91080_);
        for (int tick = 0; tick < 40 && !sent.contains("Map3DEndS2CPacket"); tick++) sent = run("tick");
        Map3DSettingsScreen.open(InteractionHand.MAIN_HAND);
        String busy = run(GENERATE, "hud");
        assertFalse(busy.contains("Map3DSettingsC2SPacket"), busy);
        assertTrue(busy.contains("[hud] Another 3D map is being generated"), busy);
        host.tick(40);
        assertTrue(run("/3d_map list").contains(" 6 x 6 chunks at -32, 16"));
        assertTrue(run("inv").contains("Grid: 6 x 6 chunks"));
    }

    @Test
    void typedTextSurvivesAResize() {
        run("use", POSITION, START_X, "key backspace", "type 7", BASELINE, "type -12", "resize 1000 600");
        String screen = run("screen");
        assertTrue(screen.contains("\"3D Map\" 500x300"), screen);
        assertTrue(screen.contains("EditBox 82,106 106x20 \"7\"\n") && screen.contains("\"-12\""), screen);
    }

    // The built-in terrain has a pond around block 12, 12 in grass: the preview samples the chosen
    // area's map colours and follows a typed start on the next tick.
    @Test
    void previewShowsTheColoursOfTheChosenArea() throws IOException {
        run("use");
        BufferedImage shot = screenshot();
        assertTrue(blue(shot, 12, 12) && !blue(shot, 40, 20) && green(shot, 40, 20));
        run(POSITION, START_X, "key backspace", "type -32");
        shot = screenshot();
        assertTrue(blue(shot, 44, 12) && !blue(shot, 12, 12) && green(shot, 12, 12));
    }

    private static BufferedImage screenshot() throws IOException {
        Path file = root.resolve("screen.png");
        run("screenshot " + file);
        return ImageIO.read(file.toFile());
    }

    // The 4-chunk preview covers 64 blocks with 77 pixels from 175, 118.
    private static int pixel(BufferedImage shot, int blockX, int blockZ) {
        return shot.getRGB(175 + (2 * blockX + 1) * 77 / 128, 118 + (2 * blockZ + 1) * 77 / 128);
    }

    private static boolean blue(BufferedImage shot, int blockX, int blockZ) {
        int c = pixel(shot, blockX, blockZ);
        return (c & 0xFF) > (c >> 8 & 0xFF) && (c & 0xFF) > (c >> 16 & 0xFF);
    }

    private static boolean green(BufferedImage shot, int blockX, int blockZ) {
        int c = pixel(shot, blockX, blockZ);
        return (c >> 8 & 0xFF) > (c >> 16 & 0xFF) && (c >> 8 & 0xFF) > (c & 0xFF);
    }

    private static Path modeFile() {
        return root.resolve("game/config/maps3d-dynamic.txt");
    }

    private static String run(String... lines) {
        List<String> printed = new ArrayList<>();
        for (String line : lines) {
            printed.addAll(host.run(line));
        }
        return String.join("\n", printed) + "\n";
    }
}
