/*
 * C1-C7: the /3d_map lines typed through the stand-in's dispatcher as the local player, another
 * player or the console, and the rules they rest on: requires predicates and help's count, list
 * order and cap, remove clearing inventories and frames, batch refusals and the grid walk.
 */
package com.garbemex.maps3d.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.maps3d.client.map3d.ClientMap3DState;
import com.garbemex.maps3d.entity.Map3DItemFrameEntity;
import com.garbemex.maps3d.items.Map3DItem;
import com.garbemex.maps3d.map3d.Map3DBatchGrid;
import com.garbemex.maps3d.map3d.Map3DConfig;
import com.garbemex.maps3d.map3d.Map3DIndexSavedData;
import com.garbemex.maps3d.map3d.Map3DPermissions;
import com.garbemex.maps3d.map3d.Map3DSavedData;
import com.garbemex.maps3d.map3d.Map3DSnapshotCodec;
import com.garbemex.maps3d.map3d.Map3DService;
import com.garbemex.maps3d.registry.ModItems;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class Map3DCommandTest {
    /**
     * The dispatcher's reply when a typed line does not parse for its source. For another player,
     * the tag gains the name: replacing the only "]" gives "[error Bob] Incorrect argument for
     * command".
     */
    private static final String REFUSED = "[error] Incorrect argument for command";
    /**
     * A fresh folder for each test; the host keeps the world under root/world and server-wide
     * files such as 3d_map_permissions.json directly in root.
     */
    @TempDir Path root;
    private Host host;
    private MinecraftServer server;
    private ServerPlayer dev;

    @BeforeEach
    void start() {
        host = Host.start(root);
        host.tick(1);
        // Read only after the first tick, so the server and the player exist.
        server = Minecraft.m_91087_().m_91092_();
        dev = Minecraft.m_91087_().serverPlayer();
    }

    @AfterEach
    void stop() {
        // DEBUG is static and outlives the test; resetting it keeps generate and get from leaking
        // into the next test's help.
        Map3DConfig.DEBUG = false;
        host.stop();
    }

    @Test
    void helpStartsWithTheHeader() {
        // Without LAN and DEBUG, the local player sees the header plus seven commands: allow,
        // disallow and generate stay hidden.
        assertEquals(List.of("[chat] 3D map commands:", "[chat] 3d_map help - show this help",
                "[chat] 3d_map limit get - show how many 3D maps your client keeps loaded",
                "[chat] 3d_map limit set <num> - set how many 3D maps your client keeps loaded (1-1000)",
                "[chat] 3d_map list - list the newest 3D maps", "[chat] 3d_map get <id> - get a copy of a 3D map",
                "[chat] 3d_map remove <id> - remove a 3D map everywhere",
                "[chat] 3d_map remove all - remove every 3D map"), run("/3d_map help"));
    }

    // Each branch help shows parses for that caller, each it hides is refused, and the count omits the header.
    @Test
    void helpFollowsTheRequiresPredicates() {
        run("join Bob");
        // Dev joined first, so Bob is the second entry.
        ServerPlayer bob = server.m_6846_().players().get(1);
        assertHelp(bob, "help", "limit get", "limit set <num>");
        // At op level 0, list is neither shown nor parsed, and the error is tagged with Bob's
        // name.
        assertEquals(REFUSED.replace("]", " Bob]"), run("as Bob /3d_map list").get(0));
        server.setOpLevel(bob.m_20148_(), 1);
        assertHelp(bob, "help", "limit get", "limit set <num>", "list", "remove <id>", "remove all");
        // Level 1 opens list and remove but not get, which the local player still has.
        assertEquals(REFUSED.replace("]", " Bob]"), run("as Bob /3d_map get 0").get(0));
        // Before LAN, allow is refused even for the local player.
        assertEquals(REFUSED, run("/3d_map allow all").get(0));
        run("lan");
        assertHelp(bob, "help", "limit get", "limit set <num>", "list", "remove <id>", "remove all",
                "allow <nickname>", "allow all", "disallow <nickname>", "disallow all");
        // DEBUG adds generate and get for the local player. assertHelp really runs each line, so
        // remove all and allow all take effect here.
        Map3DConfig.DEBUG = true;
        assertHelp(dev, "help", "limit get", "limit set <num>",
                "generate <x1> <z1> <x2> <z2> <y> <chunks> <static|dynamic> <maps2d>", "list", "get <id>",
                "remove <id>", "remove all", "allow <nickname>", "allow all", "disallow <nickname>", "disallow all");
        // Back at level 0, LAN and DEBUG no longer help Bob.
        server.setOpLevel(bob.m_20148_(), 0);
        assertHelp(bob, "help", "limit get", "limit set <num>");
    }

    @Test
    void limitIsSetAndShownOnTheClient() {
        // host.run keeps packet lines, showing that the limit reaches Dev's client as a packet
        // before the chat reply.
        assertEquals(List.of("[packet] Map3DCacheLimitS2CPacket -> Dev", "[chat] Loaded 3D map limit set to 7"),
                host.run("/3d_map limit set 7"));
        assertEquals(7, ClientMap3DState.loadedMapLimit());
        assertEquals("[chat] Loaded 3D map limit: 7", run("/3d_map limit get").get(0));
        // limit is a client setting, so the console has no limit to show.
        assertEquals(List.of("[error] Only a player can use this command"), run("console /3d_map limit get"));
        // Both bounds come from the integer argument, so 0 and 1001 fail before the command runs.
        assertEquals("[error] Integer must not be less than 1, found 0", run("/3d_map limit set 0").get(0));
        assertEquals("[error] Integer must not be more than 1000, found 1001", run("/3d_map limit set 1001").get(0));
        // The failed sets leave the earlier 7 in place.
        assertEquals(7, ClientMap3DState.loadedMapLimit());
    }

    // Maps made in one tick tie on time and go by id; an older map goes last whatever its id.
    @Test
    void listShowsTheNewestTenAndASummary() {
        assertEquals(List.of("[chat] There are no 3D maps"), run("/3d_map list"));
        ResourceLocation overworld = new ResourceLocation("minecraft", "overworld");
        // Map 50 is built directly with an explicit time argument of 0L, so every map made after
        // the two ticks below is newer.
        Map3DSavedData old = Map3DSavedData.create(50, "old", overworld, -640, 0, 4, 0, 256, 0L, false);
        // Stored under map 50's own file name, so lookups by id find it.
        server.m_129783_().m_8895_().m_164855_(Map3DSavedData.fileName(50), old);
        // The index entry is what makes list see map 50 at all.
        Map3DIndexSavedData.get(server.m_129783_()).assignArea("old", 50, overworld);
        assertEquals("[chat] #50: 4 x 4 chunks at -640, 0", run("/3d_map list").get(0));
        // Moves the clock past map 50's time.
        run("tick 2");
        // Eleven maps at x = 0, 64 … 640 get ids 0 to 10, as the expected lines show.
        IntStream.range(0, 11).forEach(i -> map(i * 64, 0));
        List<String> expected = new ArrayList<>(List.of("[chat] Showing the newest 10 of 12 3D maps"));
        // Worked order: 12 maps, cap 10. Ids 0 to 10 tie on time, so the highest ids come first,
        // giving #10 down to #1. #0 and the older #50 are left out.
        IntStream.iterate(10, i -> i >= 1, i -> i - 1)
                .forEach(i -> expected.add("[chat] #" + i + ": 4 x 4 chunks at " + i * 64 + ", 0"));
        assertEquals(expected, run("/3d_map list"));
    }

    @Test
    void getGivesTheMapOrDropsItWhenFull() {
        int id = map(0, 0).id();
        assertEquals("[chat] Gave 3D map #" + id, run("/3d_map get " + id).get(0));
        // The first copy lands at index 0.
        assertEquals(id, Map3DItem.getMapId(dev.m_150109_().m_8020_(0)));
        // Indexes 1 to 35 are filled with map items, so the next copy has no room.
        for (int slot = 1; slot < 36; slot++) dev.m_150109_().setItem(slot, new ItemStack(ModItems.map3D()));
        List<String> full = run("/3d_map get " + id);
        // With no room, the copy is dropped at Dev's position, 0.0 64.0 0.0.
        assertTrue(full.get(0).startsWith("[drop] 1 maps3d:map_3d at 0.0 64.0 0.0"), full::toString);
        assertEquals(id, Map3DItem.getMapId(server.m_129783_().drops().get(0)));
        // Only one map exists here, so id 9 is unknown.
        assertEquals(List.of("[error] No 3D map with id 9"), run("/3d_map get 9"));
        assertEquals(List.of("[error] Only a player can use this command"), run("console /3d_map get " + id));
    }

    @Test
    void removeClearsTheMapEverywhere() throws IOException {
        run("join Bob");
        // Bob is made operator so he can take his own copy with get.
        run("op Bob");
        int id = map(0, 0).id();
        int other = map(64, 0).id();
        // Pick 2 hands out the 3D map item frame, as the creative-tab order shows.
        run("pick 2");
        // Places that frame on the block top at 3 63 3.
        run("useon 3 63 3 up");
        run("/3d_map get " + id);
        // The first copy of id goes into the frame; the next two gets give Dev copies of id and
        // other.
        run("frame put");
        run("/3d_map get " + id);
        run("/3d_map get " + other);
        run("as Bob /3d_map get " + id);
        // Waits until the client has the snapshot, so removal has client state to drop.
        tickUntil(printed -> ClientMap3DState.getReady(id) != null);
        // Writes the data file, so its deletion can be checked.
        server.saveAll();
        assertTrue(Files.exists(world("data/3d_map_" + id + ".dat")) && ClientMap3DState.getReady(id) != null);
        // Typed without a tick, so the frame's own periodic check cannot be what clears it.
        List<String> said = new ArrayList<>();
        // A source at permission 4 whose feedback goes into said; no tick runs between typing and
        // the checks below.
        server.runCommand(new CommandSourceStack("Dev", dev, server, 4, text -> said.add(text.getString())),
                "3d_map remove " + id);
        assertEquals(List.of("Removed 3D map #" + id), said);
        // Every copy of the removed map loses its map: Dev's, Bob's and the framed one. The copy
        // of other at index 1 stays.
        assertFalse(Map3DItem.isInitialized(dev.m_150109_().m_8020_(0)));
        assertEquals(other, Map3DItem.getMapId(dev.m_150109_().m_8020_(1)));
        assertFalse(Map3DItem.isInitialized(server.m_6846_().players().get(1).m_150109_().m_8020_(0)));
        List<ItemStack> framed = new ArrayList<>();
        for (Entity entity : server.m_129783_().m_8583_()) {
            if (entity instanceof Map3DItemFrameEntity frame) framed.add(frame.m_31822_());
        }
        // Exactly one frame exists, the one placed above.
        assertEquals(1, framed.size());
        assertFalse(Map3DItem.isInitialized(framed.get(0)));
        // Forgetting the map, deleting its files and clearing the client state are only checked
        // after one tick.
        run("tick 1");
        assertNull(Map3DService.getMap(server, id));
        // Both the data file and the 3d_maps/map_<id> folder are gone.
        assertFalse(Files.exists(world("data/3d_map_" + id + ".dat")) || Files.exists(world("3d_maps/map_" + id)));
        assertNull(ClientMap3DState.getReady(id));
        // A second remove of the same id finds nothing.
        assertEquals(List.of("[error] No 3D map with id " + id), run("/3d_map remove " + id));
        assertEquals(List.of("[chat] #" + other + ": 4 x 4 chunks at 64, 0"), run("/3d_map list"));
        map(128, 0);
        // other plus the new map at 128, 0 make the count of 2.
        assertTrue(run("/3d_map remove all").contains("[chat] Removed 2 3D maps"));
        assertEquals(List.of(), Map3DService.mapIds(server));
    }

    @Test
    void allowAndDisallowAreKeptInTheServerFolder() throws IOException {
        run("join Bob");
        ServerPlayer bob = server.m_6846_().players().get(1);
        // allow and disallow exist on an integrated server only once it is opened to LAN.
        run("lan");
        assertEquals(List.of("[chat] Bob may now generate 3D maps"), run("/3d_map allow Bob"));
        assertTrue(Map3DPermissions.canGenerate(bob));
        // The allowance is written at once to the permissions file in root, with the name at
        // allowed_players[0].name.
        assertEquals("Bob", JsonParser.parseString(Files.readString(root.resolve("3d_map_permissions.json")))
                .getAsJsonObject().getAsJsonArray("allowed_players").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(List.of("[chat] Bob may no longer generate 3D maps"), run("/3d_map disallow Bob"));
        run("/3d_map allow all");
        // A denial made after allow all still blocks Bob.
        run("/3d_map disallow Bob");
        assertFalse(Map3DPermissions.canGenerate(bob));
        // Typing allow all again lets Bob generate in spite of that earlier denial.
        assertEquals(List.of("[chat] Everyone may now generate 3D maps"), run("/3d_map allow all"));
        assertTrue(Map3DPermissions.canGenerate(bob));
        // disallow all leaves only operators, and Bob is not one here.
        assertEquals(List.of("[chat] Only operators may now generate 3D maps"),
                run("/3d_map disallow all"));
        assertFalse(Map3DPermissions.canGenerate(bob));
        assertEquals(List.of("[error] Unknown player"), run("/3d_map allow Nobody"));
        // Bob is not an operator, so the permission commands do not parse for him.
        assertEquals(REFUSED.replace("]", " Bob]"), run("as Bob /3d_map allow all").get(0));
    }

    // A dedicated server offers allow/disallow to an operator without LAN; its remote client keeps each snapshot in
    // its game folder's cache, and remove drops that folder.
    @Test
    void dedicatedServerOffersPermissionsAndTheRemoteClientCachesSnapshots() throws IOException {
        // A second host in its own folder, started as a dedicated server with a remote client.
        host = Host.start(root.resolve("dedicated"), true);
        dev = Minecraft.m_91087_().serverPlayer();
        // The call used in start gives null here, as the next line checks, so the server is read
        // from the player.
        server = dev.f_8924_;
        assertNull(Minecraft.m_91087_().m_91092_());
        // Not yet an operator, Dev sees only the three basic commands.
        assertHelp(dev, "help", "limit get", "limit set <num>");
        run("op Dev");
        // As an operator, Dev gets allow and disallow without LAN; generate stays hidden because
        // DEBUG is off.
        assertHelp(dev, "help", "limit get", "limit set <num>", "list", "get <id>", "remove <id>", "remove all",
                "allow <nickname>", "allow all", "disallow <nickname>", "disallow all");
        run("pick 1");
        run("use");
        run("click 160 222");
        // The client's cache lies under dedicated/game, not under the world folder.
        Path cached = root.resolve("dedicated/game/3d_maps_client_cache/3d_maps/map_0");
        tickUntil(printed -> Files.exists(cached.resolve("snapshot.bin")));
        Map3DSavedData map = Map3DService.getMap(server, 0);
        // The decoded snapshot holds one entry per source chunk, count X times count Z.
        int chunks = map.sourceChunkCountX() * map.sourceChunkCountZ();
        assertEquals(chunks, Map3DSnapshotCodec.decode(Files.readAllBytes(cached.resolve("snapshot.bin")),
                map.height(), chunks).size());
        run("/3d_map remove 0");
        // remove deletes the client's cached folder too.
        assertFalse(Files.exists(cached));
    }

    @Test
    void generateHandsOverTilesOnePerTick() {
        String line = "/3d_map generate 0 0 100 0 64 8 static true";
        // Without DEBUG, generate does not parse even for the local player.
        assertEquals(REFUSED, run(line).get(0));
        Map3DConfig.DEBUG = true;
        // Worked grid for 8 chunks: x = 0 falls in the cell starting at -64 and x = 100 in the one
        // starting at 64, and z = 0 falls in -64. That gives 2 tiles.
        assertEquals(List.of("[chat] Generating 2 3D maps with matching 2D maps; X first, then Z. Capture height: 256 blocks."),
                run(line));
        // A second batch is refused while the first still holds the generation lock.
        assertEquals(List.of("[error] Another map generation is in progress."), run(line));
        String done = "[chat] Generated and delivered 2 3D maps and 2 2D maps in X-first order. "
                + "Inventory overflow was dropped at your feet.";
        // Tiles are handed over one per tick, so this waits for the summary line.
        assertTrue(tickUntil(printed -> printed.contains(done)).contains(done));
        List<String> items = IntStream.range(0, 4).mapToObj(s -> dev.m_150109_().m_8020_(s).m_41720_().toString()).toList();
        // Each tile gives its 3D map and then its 2D map, in X-first order.
        assertEquals(List.of("maps3d:map_3d", "minecraft:filled_map", "maps3d:map_3d", "minecraft:filled_map"), items);
        assertEquals(List.of("[chat] #1: 8 x 8 chunks at 64, -64", "[chat] #0: 8 x 8 chunks at -64, -64"),
                run("/3d_map list"));
    }

    @Test
    void generateRefusesBadRequests() {
        Map3DConfig.DEBUG = true;
        // 5 passes the argument minimum of 4 but is not one of the allowed even sizes.
        assertEquals(List.of("[error] Chunk size must be 4, 6, 8, 10, 12, 14 or 16."),
                run("/3d_map generate 0 0 0 0 64 5 static false"));
        // 2 is stopped by the argument's minimum before the command runs.
        assertEquals("[error] Integer must not be less than 4, found 2", run("/3d_map generate 0 0 0 0 64 2 static false").get(0));
        assertEquals(List.of("[error] Y must be within this dimension's build height."),
                run("/3d_map generate 0 0 0 0 320 4 static false"));
        // Worked count: 0 to 2048 in 64-block cells spans 33 cells per axis, and 33 × 33 = 1089,
        // which is over 1024.
        assertEquals(List.of("[error] Area contains 1089 tiles; split it into batches of at most 1024."),
                run("/3d_map generate 0 0 2048 2048 64 4 static false"));
        assertEquals(List.of("[error] Only a player can use this command"),
                run("console /3d_map generate 0 0 0 0 64 4 static false"));
        // Chunk size 4 skips the 2D maps but still builds the 3D one; y = -64 is accepted, and the
        // one-point area gives one map.
        assertEquals(List.of("[chat] Skipping 2D maps: only 8 and 16 chunks are supported.",
                "[chat] Generating 1 3D maps; X first, then Z. Capture height: 256 blocks."),
                run("/3d_map generate 0 0 0 0 -64 4 dynamic true"));
    }

    // Corners snap to cell starts; the walk goes X first and steps backwards when the second corner is lower.
    @Test
    void batchGridWalksXFirstTowardTheSecondCorner() {
        // Worked example with 64-block cells: x 100 snaps to 64 and x -1 to -64, giving 3 columns;
        // z 100 snaps to 64 and z 0 to 0, giving 2 rows. That makes 6 tiles, walked from 64 down
        // to -64 along X first.
        Map3DBatchGrid grid = Map3DBatchGrid.between(100, 100, -1, 0, 4);
        assertEquals(6, grid.count());
        assertEquals(List.of("64,64", "0,64", "-64,64", "64,0", "0,0", "-64,0"),
                IntStream.range(0, 6).mapToObj(i -> grid.x(i) + "," + grid.z(i)).toList());
        // Both corners lie in the cell starting at -64, -64, so the grid holds 1 tile.
        assertEquals(1, Map3DBatchGrid.between(-64, -64, -1, -1, 4).count());
    }

    private void assertHelp(ServerPlayer who, String... commands) {
        List<String> expected = new ArrayList<>();
        for (String command : commands) expected.add("3d_map " + command);
        List<String> shown = new ArrayList<>();
        // Dev's lines carry no name tag, while Bob's carry his.
        String prefix = who == dev ? "[chat] " : "[chat Bob] ";
        for (String line : run((who == dev ? "" : "as Bob ") + "/3d_map help")) {
            // The header is skipped, and each line is cut to the command part before " - ".
            if (!line.equals(prefix + "3D map commands:")) shown.add(line.substring(prefix.length(), line.indexOf(" - ")));
        }
        assertEquals(expected, shown);
        // help's result counts the commands shown, leaving out the header.
        assertEquals(commands.length, server.runCommand(who.createCommandSourceStack(), "3d_map help"));
        for (String command : commands) {
            if (command.equals("help")) continue;
            // Placeholders are chosen so the lines parse but change little: id 99 does not exist
            // and y 9999 fails the build-height check. remove all, allow all and disallow lines
            // still really run.
            String typed = command.replace("<num>", "5").replace("<id>", "99").replace("<nickname>", "Dev")
                    .replace("<x1> <z1> <x2> <z2> <y> <chunks> <static|dynamic> <maps2d>", "0 0 0 0 9999 4 static false");
            List<String> out = run((who == dev ? "" : "as Bob ") + "/3d_map " + typed);
            // Any reply is accepted except a parse refusal.
            assertFalse(!out.isEmpty() && out.get(0).contains("Incorrect argument"), typed + ": " + out);
        }
    }

    // Ticks until done holds for the lines printed so far, 40 ticks at most (worker pools are slow on a busy
    // machine); returns those lines.
    private List<String> tickUntil(Predicate<List<String>> done) {
        List<String> printed = new ArrayList<>();
        // done is checked before every tick, so a condition already true costs no tick. run drops
        // packet lines, so done never sees them.
        for (int tick = 0; tick < 40 && !done.test(printed); tick++) printed.addAll(run("tick 1"));
        return printed;
    }

    private Map3DSavedData map(int x, int z) {
        // getOrCreateAt reuses a map that already covers the target, so two calls in one cell
        // return the same data.
        return Map3DService.getOrCreateAt(dev, new BlockPos(x, 64, z)).data();
    }

    // The printed lines without the packets queued work happens to send meanwhile.
    private List<String> run(String line) {
        // Packet lines are dropped from the output.
        return host.run(line).stream().filter(printed -> !printed.startsWith("[packet]")).toList();
    }

    private Path world(String path) {
        // Resolves paths inside the saved world folder under root.
        return root.resolve("world").resolve(path);
    }
}
