/*
 * Keeps a per-server record of which players may generate 3D maps, stored as pretty-printed JSON
 * in 3d_map_permissions.json inside the directory given by m_6237_. canGenerate runs two checks on
 * the player and server first and reads the stored lists only when both fail. Every mutator is
 * synchronized: it fetches the cached PermissionData through get, which loads from disk on first
 * use, edits it in place and rewrites the whole file, so cache and file stay in step.
 * onServerStopped drops the cache entry so the next start reloads from disk.
 */
package com.garbemex.maps3d.map3d;

import com.garbemex.maps3d.Maps3D;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Map3DPermissions {
    private static final String FILE_NAME = "3d_map_permissions.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One PermissionData per server; weak keys let an entry go once the server is unreachable, and
     * onServerStopped removes it explicitly.
     */
    private static final Map<MinecraftServer, PermissionData> CACHE = new WeakHashMap<>();
    private Map3DPermissions() {}

    public static boolean canGenerate(ServerPlayer player) {
        // Short-circuits, so get (and a possible disk load) runs only when both m_20310_(2) and
        // m_7779_ return false.
        return player.m_20310_(2)
                || player.f_8924_.m_7779_(player.m_36316_())
                || get(player.f_8924_).allows(player.m_20148_());
    }

    public static synchronized void allow(MinecraftServer server, GameProfile profile) {
        PermissionData data = get(server);
        // The denial must go first because allows checks denials before anything else, and a
        // leftover denial would override this allowance. Re-putting by UUID also refreshes a
        // stored name that has changed.
        data.deniedPlayers.remove(profile.getId());
        data.allowedPlayers.put(profile.getId(), profile.getName());
        save(server, data);
    }

    public static synchronized void disallow(MinecraftServer server, GameProfile profile) {
        PermissionData data = get(server);
        // Mirror of allow: after either call the player is in at most one of the two maps.
        data.allowedPlayers.remove(profile.getId());
        data.deniedPlayers.put(profile.getId(), profile.getName());
        save(server, data);
    }

    public static synchronized void allowAll(MinecraftServer server) {
        PermissionData data = get(server);
        data.allowAll = true;
        // Denials are cleared so allow-all reaches everyone; allowedPlayers is kept but has no
        // effect while allowAll is true.
        data.deniedPlayers.clear();
        save(server, data);
    }

    public static synchronized void disallowAll(MinecraftServer server) {
        PermissionData data = get(server);
        data.allowAll = false;
        // Returns to the same empty state used for a missing or unreadable file, leaving only the
        // first two checks in canGenerate.
        data.allowedPlayers.clear();
        data.deniedPlayers.clear();
        save(server, data);
    }

    public static synchronized void onServerStopped(MinecraftServer server) {
        CACHE.remove(server);
    }

    private static synchronized PermissionData get(MinecraftServer server) {
        // load never throws, so even a broken file produces a cache entry, and the file is not
        // reread until onServerStopped removes it.
        return CACHE.computeIfAbsent(server, Map3DPermissions::load);
    }

    private static PermissionData load(MinecraftServer server) {
        Path path = path(server);
        // A missing file is not an error: lists start empty with allowAll false, and the file
        // first appears on the next save.
        if (!Files.isRegularFile(path)) return new PermissionData();

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // Thrown so the catch below treats a non-object root the same as malformed JSON.
            if (!root.isJsonObject()) throw new IOException("root value is not an object");
            JsonObject json = root.getAsJsonObject();
            PermissionData data = new PermissionData();
            // A missing allow_all means false; a value getAsBoolean cannot convert throws and
            // sends the whole file to the empty defaults.
            data.allowAll = json.has("allow_all") && json.get("allow_all").getAsBoolean();
            // getAsJsonArray yields null for an absent key, which readPlayers treats as an empty
            // list.
            readPlayers(json.getAsJsonArray("allowed_players"), data.allowedPlayers);
            readPlayers(json.getAsJsonArray("disallowed_players"), data.deniedPlayers);
            return data;
        } catch (Exception exception) {
            // Any failure discards the whole file for empty data; the file on disk stays as it is
            // until the next mutator overwrites it.
            Maps3D.LOGGER.error("Could not read {}. Using operator-only permissions.", path, exception);
            return new PermissionData();
        }
    }

    private static void readPlayers(JsonArray players, Map<UUID, String> destination) {
        if (players == null) return;
        for (JsonElement element : players) {
            // Entries are skipped one by one, so a bad entry does not invalidate the rest.
            if (!element.isJsonObject()) continue;
            JsonObject player = element.getAsJsonObject();
            try {
                // A missing or malformed uuid throws and the catch below drops only that entry; a
                // missing name becomes the empty string, and a repeated UUID keeps the last
                // entry's name.
                UUID uuid = UUID.fromString(player.get("uuid").getAsString());
                String name = player.has("name") ? player.get("name").getAsString() : "";
                destination.put(uuid, name);
            } catch (RuntimeException ignored) {}
        }
    }

    private static void save(MinecraftServer server, PermissionData data) {
        Path path = path(server);
        // The temporary file sits beside the target so the rename stays within one directory.
        Path temporary = path.resolveSibling(FILE_NAME + ".tmp");
        JsonObject root = new JsonObject();
        root.addProperty("allow_all", data.allowAll);
        root.add("allowed_players", writePlayers(data.allowedPlayers));
        root.add("disallowed_players", writePlayers(data.deniedPlayers));
        try {
            Files.createDirectories(path.getParent());
            // Write to a temporary file first so a crash never leaves a half-written permissions file.
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Failures are only logged; the in-memory data keeps the change, so the server acts on
            // it even though the file is stale.
            Maps3D.LOGGER.error("Could not save {}.", path, exception);
        }
    }

    private static JsonArray writePlayers(Map<UUID, String> players) {
        JsonArray result = new JsonArray();
        players.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getValue().toLowerCase()))
                .forEach(entry -> {
                    JsonObject player = new JsonObject();
                    player.addProperty("uuid", entry.getKey().toString());
                    player.addProperty("name", entry.getValue());
                    result.add(player);
                });
        return result;
    }

    private static Path path(MinecraftServer server) {
        return server.m_6237_().toPath().resolve(FILE_NAME);
    }

    private static final class PermissionData {
        private boolean allowAll;
        private final Map<UUID, String> allowedPlayers = new HashMap<>();
        private final Map<UUID, String> deniedPlayers = new HashMap<>();

        // An explicit denial wins over both the allow-all flag and an explicit allowance.
        private boolean allows(UUID playerId) {
            if (deniedPlayers.containsKey(playerId)) return false;
            return allowAll || allowedPlayers.containsKey(playerId);
        }
    }
}
