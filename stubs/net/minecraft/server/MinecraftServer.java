// Stand-in for Minecraft's MinecraftServer (1.20.1): levels, players, operators, commands, queued tasks, ticking and
// saving; <world>/level.dat keeps game time, the map id counter, operators, known profiles and player data.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.Host;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final Path serverDir;
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final Map<String, GameProfile> profiles = new HashMap<>();
    private CompoundTag playerData = new CompoundTag();
    private int tickCount;
    private long gameTime;
    private int mapCounter;
    private boolean published;

    public MinecraftServer(Path serverDir, Path worldDir) {
        this.serverDir = serverDir;
        this.worldDir = worldDir;
        loadLevelData();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD_TYPE));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, DimensionType.NETHER_TYPE));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public File m_6237_() {
        return serverDir.toFile();
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public int m_129921_() {
        return tickCount;
    }

    public long gameTime() {
        return gameTime;
    }

    public int nextMapId() {
        return mapCounter++;
    }

    public boolean m_6982_() {
        return false;
    }

    /**
     * DedicatedServer does not override this, so it reports false until publish is called.
     * Minecraft's dedicated server always reports itself as published.
     */
    public boolean m_6992_() {
        return published;
    }

    public void publish() {
        published = true;
    }

    public void setOpLevel(UUID id, int level) {
        ops.put(id, level);
    }

    public int opLevel(UUID id) {
        return ops.getOrDefault(id, 0);
    }

    public boolean m_7779_(GameProfile profile) {
        return opLevel(profile.getId()) > 0;
    }

    @Nullable
    public GameProfile findProfile(String name) {
        return profiles.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Each task is queued here and runs on the next tickServer. Minecraft's server can run a task
     * at once when it is called on the server thread.
     */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public CommandSourceStack consoleSource() {
        return new CommandSourceStack("Server", null, this, 4, message -> Host.print(
                (message instanceof MutableComponent m && m.color() == ChatFormatting.RED ? "[error] " : "[console] ")
                        + message.getString()));
    }

    public int runCommand(CommandSourceStack source, String line) {
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            if (e.getContext() != null) {
                source.m_81352_(Component.m_237113_(e.getContext()));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command failed: {}", line, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    // The local player owns a singleplayer world and may cheat: operator level 4 unless set otherwise.
    public ServerPlayer addPlayer(String name, boolean local) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        profiles.put(name.toLowerCase(Locale.ROOT), profile);
        if (local && !m_6982_()) {
            ops.putIfAbsent(id, 4);
        }
        CompoundTag saved = playerData.m_128469_(id.toString());
        ServerLevel level = saved.m_128441_("Dimension") ? m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.m_135820_(saved.m_128461_("Dimension")))) : null;
        ServerPlayer player = new ServerPlayer(this, level != null ? level : m_129783_(), profile, local);
        if (level != null) {
            String[] pos = saved.m_128461_("Pos").split(" ");
            player.m_6034_(Double.parseDouble(pos[0]), Double.parseDouble(pos[1]), Double.parseDouble(pos[2]));
            player.m_150109_().selected = saved.m_128451_("Selected");
            player.m_150109_().load(saved.m_128437_("Inventory", 10));
        } else {
            player.m_6034_(0, 64, 0);
        }
        player.m_9236_().m_7967_(player);
        player.m_284548_().loadAround(player);
        playerList.players().add(player);
        return player;
    }

    public void removePlayer(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerData.m_128365_(player.m_20148_().toString(), savePlayer(player));
        playerList.players().remove(player);
        player.m_9236_().removeEntity(player);
    }

    private CompoundTag savePlayer(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128359_("Pos", player.m_20185_() + " " + player.m_20186_() + " " + player.m_20189_());
        tag.m_128405_("Selected", player.m_150109_().selected);
        tag.m_128365_("Inventory", player.m_150109_().save());
        return tag;
    }

    public void tickServer() {
        tickCount++;
        gameTime++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (int n = tasks.size(); n > 0; n--) {
            try {
                tasks.poll().run();
            } catch (RuntimeException e) {
                LOGGER.error("Server task failed", e);
            }
        }
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        if (tickCount % 6000 == 0) {
            saveAll();
        }
    }

    public void saveAll() {
        try {
            for (ServerLevel level : levels.values()) {
                level.save();
            }
            saveLevelData();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stopServer() {
        for (ServerPlayer player : playerList.players()) {
            removePlayer(player);
        }
        saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    private Path levelDat() {
        return worldDir.resolve("level.dat");
    }

    private void loadLevelData() {
        if (!Files.isRegularFile(levelDat())) {
            return;
        }
        try {
            CompoundTag tag = NbtIo.read(levelDat());
            gameTime = tag.m_128454_("GameTime");
            mapCounter = tag.m_128451_("MapCounter");
            CompoundTag opTag = tag.m_128469_("Ops");
            for (String id : opTag.m_128431_()) {
                ops.put(UUID.fromString(id), opTag.m_128451_(id));
            }
            CompoundTag names = tag.m_128469_("Profiles");
            for (String name : names.m_128431_()) {
                profiles.put(name.toLowerCase(Locale.ROOT), new GameProfile(UUID.fromString(names.m_128461_(name)), name));
            }
            playerData = tag.m_128469_("Players");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void saveLevelData() throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("GameTime", gameTime);
        tag.m_128405_("MapCounter", mapCounter);
        CompoundTag opTag = new CompoundTag();
        ops.forEach((id, level) -> opTag.m_128405_(id.toString(), level));
        tag.m_128365_("Ops", opTag);
        CompoundTag names = new CompoundTag();
        profiles.values().forEach(profile -> names.m_128359_(profile.getName(), profile.getId().toString()));
        tag.m_128365_("Profiles", names);
        for (ServerPlayer player : playerList.players()) {
            playerData.m_128365_(player.m_20148_().toString(), savePlayer(player));
        }
        tag.m_128365_("Players", playerData);
        NbtIo.write(tag, levelDat());
    }
}
