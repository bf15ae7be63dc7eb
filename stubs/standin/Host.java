// Stand-in for the Minecraft 1.20.1 / Forge game as a player runs it: one JVM with an integrated server and one client
// on a single game thread, driven by console lines.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ForkJoinWorkerThread;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import standin.forge.ModLoader;
import standin.mixin.MixinAgent;

public final class Host {
    private static final String LOCAL_NAME = "Dev";
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final double FRAME_RANGE = 64;
    private static final long TICK_NANOS = 50_000_000L;
    private static final long WORKER_WAIT_NANOS = 300_000_000L;
    private static Host current;
    private static List<String> capture;

    private final Path root;
    private final Minecraft minecraft;
    private final boolean dedicated;
    private MinecraftServer server;
    private double mouseX = -1;
    private double mouseY = -1;
    private boolean dragging;
    private long nextTick = System.nanoTime();

    private Host(Path root, Minecraft minecraft, boolean dedicated) {
        this.root = root;
        this.minecraft = minecraft;
        this.dedicated = dedicated;
    }

    public static Host start(Path root) {
        return start(root, false);
    }

    // Mixins checked, the mod loaded once per JVM, the world root/world started with the local player joined: as a
    // singleplayer world, or as a dedicated server the client joins as a remote one.
    public static synchronized Host start(Path root, boolean dedicated) {
        System.setProperty("java.awt.headless", "true");
        MixinAgent.verify();
        if (current != null) {
            current.stop();
        }
        try {
            Files.createDirectories(root.resolve("game"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot create " + root.resolve("game"), e);
        }
        Minecraft minecraft = Minecraft.create(root.resolve("game").toFile());
        ModLoader.loadMods();
        Host host = new Host(root, minecraft, dedicated);
        host.startServer();
        current = host;
        return host;
    }

    public static void print(String line) {
        synchronized (Host.class) {
            System.out.println(line);
            if (capture != null) {
                capture.add(line);
            }
        }
    }

    private void startServer() {
        server = dedicated ? new DedicatedServer(root, root.resolve("world")) : new IntegratedServer(root, root.resolve("world"));
        minecraft.connect(server, server.addPlayer(LOCAL_NAME, true));
    }

    public void stop() {
        if (server != null) {
            server.stopServer();
            minecraft.disconnect();
            server = null;
        }
    }

    // Ticks are 50 ms apart in real time too: the mod times some work (e.g. its 3 s debounce) with the clock.
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            sleepUntil(nextTick);
            awaitWorkers();
            nextTick = System.nanoTime() + TICK_NANOS;
            // A screen that pauses the game stops the singleplayer server (not once opened to LAN), as in the game.
            Screen screen = minecraft.f_91080_;
            if (server != null && (screen == null || !screen.m_7043_() || server.m_6982_() || server.m_6992_())) {
                server.tickServer();
            }
            minecraft.tick();
        }
    }

    private static void sleepUntil(long time) {
        for (long wait = time - System.nanoTime(); wait > 0; wait = time - System.nanoTime()) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // A tick waits (briefly) while the mod's worker pools are busy, so the results they post land deterministically.
    private static void awaitWorkers() {
        long deadline = System.nanoTime() + WORKER_WAIT_NANOS;
        while (workersBusy() && System.nanoTime() < deadline && !Thread.currentThread().isInterrupted()) {
            sleepUntil(System.nanoTime() + 1_000_000L);
        }
    }

    private static boolean workersBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            Thread.State state = thread.getState();
            if (thread == Thread.currentThread() || state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) {
                continue;
            }
            if (thread instanceof ForkJoinWorkerThread) {
                return true;
            }
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("java.util.concurrent.ThreadPoolExecutor")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Runs one console line, then one tick (a `tick` line runs its own ticks); returns the lines printed meanwhile.
    public List<String> run(String line) {
        List<String> printed = new ArrayList<>();
        synchronized (Host.class) {
            capture = printed;
        }
        try {
            minecraft.followPlayer();
            String[] words = line.strip().split("\\s+");
            if (!words[0].equals("tick") && !words[0].equals("quit")) {
                action(line.strip(), words);
                tick(1);
            } else if (words[0].equals("tick")) {
                tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            } else {
                stop();
            }
        } catch (Exception | LinkageError | AssertionError e) {
            if (!(e instanceof IllegalArgumentException)) {
                e.printStackTrace();
            }
            print("[error] " + (e instanceof IllegalArgumentException && e.getMessage() != null ? e.getMessage() : e));
        } finally {
            synchronized (Host.class) {
                capture = null;
            }
        }
        return printed;
    }

    private void action(String line, String[] w) throws IOException {
        if (line.startsWith("/")) {
            server().runCommand(local().createCommandSourceStack(), line.substring(1));
            return;
        }
        dragging &= minecraft.f_91080_ != null;
        switch (w[0]) {
            case "console" -> command(server().consoleSource(), rest(line, 1));
            case "as" -> command(player(arg(w, 1)).createCommandSourceStack(), rest(line, 2));
            case "join" -> {
                if (online(arg(w, 1)) != null) {
                    throw new IllegalArgumentException(w[1] + " is already online");
                }
                server().addPlayer(w[1], false);
                print(w[1] + " joined");
            }
            case "leave" -> {
                ServerPlayer player = player(arg(w, 1));
                if (player.hasClient()) {
                    throw new IllegalArgumentException("the local player leaves with stop");
                }
                server().removePlayer(player);
                print(w[1] + " left");
            }
            case "op", "deop" -> {
                var profile = server().findProfile(arg(w, 1));
                if (profile == null) {
                    throw new IllegalArgumentException("unknown player " + w[1]);
                }
                server().setOpLevel(profile.getId(), w[0].equals("op") ? 4 : 0);
                print(profile.getName() + " operator level " + server().opLevel(profile.getId()));
            }
            case "lan" -> {
                if (server().m_6982_()) {
                    throw new IllegalArgumentException("a dedicated server is not opened to LAN");
                }
                server().publish();
                print("opened to LAN");
            }
            case "creative" -> creativeItems(true);
            case "pick" -> {
                List<ItemStack> items = creativeItems(false);
                int n = number(arg(w, 1));
                if (n < 1 || n > items.size()) {
                    throw new IllegalArgumentException("no creative item " + n + " (1.." + items.size() + ")");
                }
                local().setItemInHand(InteractionHand.MAIN_HAND, items.get(n - 1).m_41777_());
                print("slot " + local().m_150109_().selected + ": " + describe(local().m_21205_()));
            }
            case "slot" -> {
                int n = number(arg(w, 1));
                if (n < 0 || n > 8) {
                    throw new IllegalArgumentException("hotbar slots are 0..8");
                }
                local().m_150109_().selected = n;
                print("slot " + n + ": " + describe(local().m_21205_()));
            }
            case "offhand" -> {
                ItemStack main = local().m_21205_();
                local().setItemInHand(InteractionHand.MAIN_HAND, local().m_21206_());
                local().setItemInHand(InteractionHand.OFF_HAND, main);
                print("main hand: " + describe(local().m_21205_()) + ", offhand: " + describe(local().m_21206_()));
            }
            case "inv" -> inventory();
            case "shift" -> {
                Screen.setShiftDown(arg(w, 1).equals("on"));
                print("shift " + (Screen.m_96638_() ? "on" : "off"));
            }
            case "use" -> use();
            case "useon" -> useOn(pos(w, 1), face(arg(w, 4)));
            case "frame" -> frame(arg(w, 1));
            case "setblock" -> {
                Block block = Blocks.byId(arg(w, 4));
                if (block == null) {
                    throw new IllegalArgumentException("unknown block " + w[4]);
                }
                BlockPos pos = pos(w, 1);
                boolean changed = local().m_284548_().setBlock(pos, block.m_49966_());
                print((changed ? "set " + xyz(pos) + " to " : "no change at " + xyz(pos) + ": already ") + block.id());
            }
            case "tp" -> teleport(w);
            case "look" -> {
                local().setRotation(Float.parseFloat(arg(w, 1)), Float.parseFloat(arg(w, 2)));
                print(position(local()));
            }
            case "screen" -> screenInfo();
            case "resize" -> {
                minecraft.resize(number(arg(w, 1)), number(arg(w, 2)));
                print("window " + w[1] + "x" + w[2] + ", gui " + minecraft.m_91268_().m_85445_() + "x" + minecraft.m_91268_().m_85446_());
            }
            case "click" -> {
                mouse(w);
                int button = w.length > 3 && w[3].equals("right") ? 1 : 0;
                boolean handled = screen().m_6375_(mouseX, mouseY, button);
                if (minecraft.f_91080_ != null) {
                    minecraft.f_91080_.m_6348_(mouseX, mouseY, button);
                }
                print("click " + handled);
            }
            case "drag" -> {
                mouse(w);
                if (!dragging) {
                    screen().m_6375_(mouseX, mouseY, 0);
                    dragging = true;
                }
                double dx = Double.parseDouble(arg(w, 3));
                double dy = Double.parseDouble(arg(w, 4));
                mouseX += dx;
                mouseY += dy;
                print("drag " + screen().m_7979_(mouseX, mouseY, 0, dx, dy));
            }
            case "release" -> {
                mouse(w);
                dragging = false;
                print("release " + screen().m_6348_(mouseX, mouseY, 0));
            }
            case "type" -> {
                Screen screen = screen();
                boolean typed = false;
                for (char c : rest(line, 1).toCharArray()) {
                    typed |= screen.charTyped(c);
                }
                print("type " + typed);
            }
            case "key" -> print("key " + w[1] + " " + screen().keyPressed(switch (arg(w, 1)) {
                case "esc" -> Screen.KEY_ESCAPE;
                case "backspace" -> Screen.KEY_BACKSPACE;
                case "tab" -> Screen.KEY_TAB;
                default -> throw new IllegalArgumentException("keys: esc, backspace, tab");
            }));
            case "screenshot" -> {
                GuiGraphics graphics = new GuiGraphics(minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
                screen().m_88315_(graphics, (int) mouseX, (int) mouseY, 0);
                graphics.writePng(Path.of(arg(w, 1)));
                print("screenshot " + w[1] + " " + graphics.image().getWidth() + "x" + graphics.image().getHeight());
            }
            case "render" -> {
                switch (arg(w, 1)) {
                    case "hand" -> renderHand();
                    case "frames" -> renderFrames();
                    default -> throw new IllegalArgumentException("render hand|frames");
                }
            }
            case "hud" -> hud();
            case "stop" -> {
                server();
                stop();
                print("server stopped");
            }
            case "start" -> {
                if (server != null) {
                    throw new IllegalArgumentException("the server is running");
                }
                startServer();
                print("server started");
            }
            default -> throw new IllegalArgumentException("unknown action: " + w[0]);
        }
    }

    private void command(CommandSourceStack source, String command) {
        if (!command.startsWith("/")) {
            throw new IllegalArgumentException("expected a /command");
        }
        server().runCommand(source, command.substring(1));
    }

    // The creative tabs the mod fills, numbered across tabs in order.
    @SuppressWarnings("unchecked")
    private List<ItemStack> creativeItems(boolean print) {
        List<ItemStack> items = new ArrayList<>();
        for (Field field : CreativeModeTabs.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != ResourceKey.class) {
                continue;
            }
            ResourceKey<CreativeModeTab> key;
            try {
                key = (ResourceKey<CreativeModeTab>) field.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            List<ItemStack> tab = ModLoader.creativeTab(key);
            if (print && !tab.isEmpty()) {
                print("tab " + key.m_135782_());
            }
            for (ItemStack stack : tab) {
                items.add(stack);
                if (print) {
                    print("  " + items.size() + ". " + describe(stack));
                }
            }
        }
        if (print && items.isEmpty()) {
            print("no creative tab holds mod items");
        }
        return items;
    }

    private void inventory() {
        Inventory inventory = local().m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_() && slot != inventory.selected) {
                continue;
            }
            print((slot == Inventory.OFFHAND ? "offhand" : "slot " + slot) + (slot == inventory.selected ? " (selected)" : "")
                    + ": " + describe(stack));
            List<Component> tooltip = new ArrayList<>();
            stack.m_41720_().m_7373_(stack, minecraft.f_91073_, tooltip, TooltipFlag.NORMAL);
            tooltip.forEach(text -> print("    " + text.getString()));
        }
    }

    // Right click in the air: the client side on its own copy of the stack first, then the server side, as the game does.
    private void use() {
        ServerPlayer player = local();
        LocalPlayer client = minecraft.f_91074_;
        Inventory inventory = player.m_150109_();
        int slot = inventory.selected;
        ItemStack held = inventory.m_8020_(slot);
        Item item = held.m_41720_();
        inventory.setItem(slot, held.m_41777_());
        InteractionResultHolder<ItemStack> clientResult;
        try {
            clientResult = item.m_7203_(minecraft.f_91073_, client, InteractionHand.MAIN_HAND);
        } finally {
            inventory.setItem(slot, held);
        }
        InteractionResultHolder<ItemStack> serverResult = item.m_7203_(player.m_284548_(), player, InteractionHand.MAIN_HAND);
        if (serverResult.object() != held) {
            player.setItemInHand(InteractionHand.MAIN_HAND, serverResult.object());
        }
        print("use " + item + ": client " + clientResult.result() + ", server " + serverResult.result());
    }

    private void useOn(BlockPos pos, Direction face) {
        ServerPlayer player = local();
        ItemStack held = player.m_21205_();
        Item item = held.m_41720_();
        var clientResult = item.m_6225_(new UseOnContext(minecraft.f_91073_, minecraft.f_91074_, held.m_41777_(), pos, face));
        var serverResult = item.m_6225_(new UseOnContext(player.m_284548_(), player, held, pos, face));
        if (held.m_41619_()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
        print("useon " + item + " " + xyz(pos) + " " + face + ": client " + clientResult + ", server " + serverResult);
    }

    private void frame(String what) {
        ServerPlayer player = local();
        ItemFrame frame = null;
        for (Entity entity : player.m_284548_().entities()) {
            if (entity instanceof ItemFrame f && !f.isRemoved() && (frame == null
                    || f.m_20275_(player.m_20185_(), player.m_20186_(), player.m_20189_())
                    < frame.m_20275_(player.m_20185_(), player.m_20186_(), player.m_20189_()))) {
                frame = f;
            }
        }
        if (frame == null) {
            throw new IllegalArgumentException("no item frame in this dimension");
        }
        String where = "frame at " + xyz(frame.pos()) + " facing " + frame.direction();
        switch (what) {
            case "put" -> {
                ItemStack held = player.m_21205_();
                if (held.m_41619_() || !frame.m_31822_().m_41619_()) {
                    throw new IllegalArgumentException(held.m_41619_() ? "nothing in hand" : where + " is not empty");
                }
                frame.m_31789_(held, true);
                held.m_41774_(1);
                if (held.m_41619_()) {
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                }
                print(where + " holds " + describe(frame.m_31822_()));
            }
            case "take" -> {
                ItemStack item = frame.m_31822_().m_41777_();
                if (item.m_41619_()) {
                    throw new IllegalArgumentException(where + " is empty");
                }
                frame.m_31789_(ItemStack.f_41583_, true);
                print("took " + describe(item) + " from " + where);
                if (!player.m_150109_().m_36054_(item)) {
                    player.m_36176_(item, false);
                }
            }
            case "break" -> {
                print("broke " + where);
                frame.breakFrame();
            }
            default -> throw new IllegalArgumentException("frame put|take|break");
        }
    }

    private void teleport(String[] w) {
        ServerPlayer player = local();
        ServerLevel level = player.m_284548_();
        if (w.length > 4) {
            ResourceLocation name = ResourceLocation.m_135820_(w[4]);
            level = name == null ? null : server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, name));
            if (level == null) {
                throw new IllegalArgumentException("unknown dimension " + w[4]);
            }
        }
        player.moveTo(level, Double.parseDouble(arg(w, 1)), Double.parseDouble(arg(w, 2)), Double.parseDouble(arg(w, 3)));
        level.loadAround(player);
        minecraft.followPlayer();
        print(position(player));
    }

    private void screenInfo() {
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            print("no screen");
            return;
        }
        print("screen \"" + screen.getTitle().getString() + "\" " + screen.f_96543_ + "x" + screen.f_96544_);
        screen.widgets().forEach(widget -> print("  " + widget));
    }

    private void renderHand() {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            throw new IllegalArgumentException("no player");
        }
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        VertexBuffer.clearDrawnVertices();
        ItemStack stack = player.m_21205_();
        // Unlike the game, which posts this for each hand every frame, only the main hand is
        // posted, on a fresh pose stack. Light is always full bright, and swing and equip progress
        // are always 0.
        if (!MinecraftForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), buffers,
                FULL_BRIGHT, player.pitch(), 0, 0))) {
            print("[render] hand: the game draws " + describe(stack));
            return;
        }
        print("[render] hand: drawn by the mod");
        printDrawn(buffers);
    }

    private void renderFrames() {
        LocalPlayer player = minecraft.f_91074_;
        ClientLevel level = minecraft.f_91073_;
        if (player == null || level == null) {
            throw new IllegalArgumentException("no level");
        }
        int count = 0;
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof ItemFrame frame)
                    || frame.m_20275_(player.m_20185_(), player.m_20186_(), player.m_20189_()) > FRAME_RANGE * FRAME_RANGE) {
                continue;
            }
            count++;
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            VertexBuffer.clearDrawnVertices();
            EntityRenderer<? super ItemFrame> renderer = minecraft.m_91290_().m_114382_(frame);
            // Light is always full bright and each frame gets a fresh pose stack, while the game
            // passes the frame's own light and its camera-relative transform.
            minecraft.m_91290_().render(frame, new PoseStack(), buffers, FULL_BRIGHT);
            print("[render] frame at " + xyz(frame.pos()) + " holding " + describe(frame.m_31822_()) + ": model "
                    + ((ItemFrameRenderer<?>) renderer).lastModel());
            printDrawn(buffers);
        }
        if (count == 0) {
            print("[render] no item frame within " + (int) FRAME_RANGE + " blocks");
        }
    }

    private static void printDrawn(MultiBufferSource.BufferSource buffers) {
        for (Map.Entry<RenderType, Integer> entry : buffers.vertexCounts().entrySet()) {
            print("[render]   " + entry.getKey().name() + ": " + entry.getValue() + " vertices");
        }
        for (Map.Entry<RenderType, Integer> entry : VertexBuffer.drawnVertices().entrySet()) {
            print("[render]   buffer " + entry.getKey().name() + ": " + entry.getValue() + " vertices");
        }
    }

    private void hud() {
        GuiGraphics graphics = new GuiGraphics(minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
        // Only the Post event of the experience bar overlay is posted, onto a new GuiGraphics,
        // whereas the game posts Pre and Post around each overlay it draws every frame.
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, VanillaGuiOverlay.EXPERIENCE_BAR.type()));
        for (String text : graphics.texts()) {
            print("[hud] " + text.substring(text.indexOf(' ') + 1));
        }
        if (graphics.texts().isEmpty()) {
            print("no hud text");
        }
    }

    private MinecraftServer server() {
        if (server == null) {
            throw new IllegalArgumentException("the server is stopped (start)");
        }
        return server;
    }

    private ServerPlayer local() {
        server();
        return minecraft.serverPlayer();
    }

    private ServerPlayer online(String name) {
        for (ServerPlayer player : server().m_6846_().players()) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = online(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Screen screen() {
        if (minecraft.f_91080_ == null) {
            throw new IllegalArgumentException("no screen open");
        }
        return minecraft.f_91080_;
    }

    private void mouse(String[] w) {
        mouseX = Double.parseDouble(arg(w, 1));
        mouseY = Double.parseDouble(arg(w, 2));
    }

    private static String describe(ItemStack stack) {
        return stack.m_41619_() ? "empty" : stack.count() + " " + stack.m_41720_() + " \"" + stack.m_41786_().getString() + "\"";
    }

    private static String position(Entity entity) {
        return String.format(Locale.ROOT, "%s at %.2f %.2f %.2f yaw %.1f pitch %.1f in %s", entity instanceof ServerPlayer p
                ? p.m_36316_().getName() : entity.m_6095_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                entity.m_146908_(), entity.pitch(), entity.m_9236_().m_46472_().m_135782_());
    }

    private static String xyz(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(number(arg(w, from)), number(arg(w, from + 1)), number(arg(w, from + 2)));
    }

    private static Direction face(String name) {
        try {
            return Direction.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("faces: down, up, north, south, west, east");
        }
    }

    private static int number(String text) {
        return Integer.parseInt(text);
    }

    private static String arg(String[] w, int index) {
        if (index >= w.length) {
            throw new IllegalArgumentException("missing argument " + index + " of " + w[0]);
        }
        return w[index];
    }

    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        if (parts.length <= words) {
            throw new IllegalArgumentException("missing text after " + parts[0]);
        }
        return parts[words];
    }
}
