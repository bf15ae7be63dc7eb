// Stand-in for Minecraft's client singleton (1.20.1): the local player and level, screen, window, renderers and the
// queue of tasks other threads post onto the game thread.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static final double EYE_HEIGHT = 1.62;
    private static Minecraft instance;

    @Nullable
    public LocalPlayer f_91074_;
    @Nullable
    public ClientLevel f_91073_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public File f_91069_;
    @Nullable
    public Screen f_91080_;
    private final Window window = new Window(854, 480);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderDispatcher = new BlockRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private MinecraftServer server;
    private ServerPlayer serverPlayer;
    private ClientPacketListener connection;

    private Minecraft(File gameDir) {
        this.f_91069_ = gameDir;
    }

    // One client per JVM, as in the game; a later start may give it another game folder.
    public static synchronized Minecraft create(File gameDir) {
        if (instance == null) {
            instance = new Minecraft(gameDir);
        }
        instance.f_91069_ = gameDir;
        return instance;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public Window m_91268_() {
        return window;
    }

    // The integrated server; null while connected to a dedicated (remote) one.
    @Nullable
    public IntegratedServer m_91092_() {
        return server instanceof IntegratedServer integrated ? integrated : null;
    }

    // The server the client is connected to, integrated or dedicated: the stand-in's network loop delivers to it.
    @Nullable
    public MinecraftServer connectedServer() {
        return server;
    }

    @Nullable
    public ClientPacketListener m_91403_() {
        return connection;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderDispatcher;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public void m_91152_(@Nullable Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, window.m_85445_(), window.m_85446_());
        }
    }

    public void resize(int width, int height) {
        window.setSize(width, height);
        if (f_91080_ != null) {
            f_91080_.init(this, window.m_85445_(), window.m_85446_());
        }
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // Runs the tasks queued so far; tasks they queue wait for the next tick.
    public void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            try {
                tasks.poll().run();
            } catch (RuntimeException e) {
                LOGGER.error("Client task failed", e);
            }
        }
    }

    public void connect(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.serverPlayer = player;
        this.connection = new ClientPacketListener();
        followPlayer();
    }

    public void disconnect() {
        server = null;
        serverPlayer = null;
        connection = null;
        f_91073_ = null;
        f_91074_ = null;
        f_91080_ = null;
        tasks.clear();
    }

    @Nullable
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    // Keeps the client level on the local player's dimension (a new level and player after a change) and the
    // camera at the player's eyes.
    public void followPlayer() {
        if (serverPlayer == null) {
            return;
        }
        if (f_91073_ == null || f_91073_.serverLevel() != serverPlayer.m_284548_()) {
            f_91073_ = new ClientLevel(serverPlayer.m_284548_());
            f_91074_ = new LocalPlayer(f_91073_, serverPlayer);
        }
        f_91074_.follow();
        f_91063_.m_109153_().setPosition(new Vec3(f_91074_.m_20185_(), f_91074_.m_20186_() + EYE_HEIGHT, f_91074_.m_20189_()));
    }

    public void tick() {
        followPlayer();
        runQueuedTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
