// Stand-in for Forge's SimpleChannel: encodes each message into a FriendlyByteBuf, decodes it back
// and queues its handler on the receiving side (the local client or the server it is connected to).
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.Host;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAcceptor;
    private final Predicate<String> serverAcceptor;
    private final Map<Class<?>, MessageBuilder<?>> byClass = new ConcurrentHashMap<>();
    private final Map<Integer, MessageBuilder<?>> byIndex = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAcceptor,
            Predicate<String> serverAcceptor) {
        this.name = name;
        this.version = version;
        this.clientAcceptor = clientAcceptor;
        this.serverAcceptor = serverAcceptor;
    }

    public ResourceLocation name() {
        return name;
    }

    public String version() {
        return version.get();
    }

    /**
     * Forge has no counterpart to messageCount. It counts the registered message classes.
     */
    public int messageCount() {
        return byClass.size();
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    /**
     * Unlike Forge, nothing crosses a connection: the encoded bytes are decoded at once and the
     * handler is queued on the local client with a context whose sender is null. A target player
     * without a client gets only the log line.
     */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        ServerPlayer player = target.player();
        ByteBuf bytes = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        Host.print("[packet] " + message.getClass().getSimpleName() + " -> " + player.m_36316_().getName());
        if (player.hasClient()) {
            Minecraft.m_91087_().execute(decode(bytes, new NetworkEvent.Context(null)));
        }
    }

    /**
     * The sender is not taken from a connection as in Forge; it is found by looking up the local
     * player's UUID in the server's player list.
     */
    public <MSG> void sendToServer(MSG message) {
        ByteBuf bytes = encode(message, NetworkDirection.PLAY_TO_SERVER);
        Host.print("[packet] " + message.getClass().getSimpleName() + " -> server");
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftServer server = minecraft.connectedServer();
        if (server == null || minecraft.f_91074_ == null) {
            throw new IllegalStateException("channel " + name + ": the client is not connected to a server");
        }
        UUID id = minecraft.f_91074_.m_20148_();
        ServerPlayer sender = server.m_6846_().m_11259_(id);
        if (sender == null) {
            throw new IllegalStateException("channel " + name + ": no server player " + id);
        }
        server.execute(decode(bytes, new NetworkEvent.Context(sender)));
    }

    private ByteBuf encode(Object message, NetworkDirection direction) {
        // The version is tested against both acceptors on every encode, whereas Forge checks it
        // once while the connection is negotiated.
        String protocol = version.get();
        if (!clientAcceptor.test(protocol) || !serverAcceptor.test(protocol)) {
            throw new IllegalStateException("channel " + name + " refuses protocol " + protocol);
        }
        MessageBuilder<?> type = byClass.get(message.getClass());
        if (type == null || type.direction != direction) {
            throw new IllegalArgumentException(message.getClass().getName() + " is not registered " + direction + " on " + name);
        }
        ByteBuf bytes = Unpooled.buffer();
        bytes.writeByte(type.index);
        type.write(message, new FriendlyByteBuf(bytes));
        return bytes;
    }

    private Runnable decode(ByteBuf bytes, NetworkEvent.Context context) {
        MessageBuilder<?> type = byIndex.get((int) bytes.readUnsignedByte());
        Runnable handler = type.read(new FriendlyByteBuf(bytes), context);
        if (bytes.isReadable()) {
            throw new IllegalStateException(type.type.getSimpleName() + " left " + bytes.readableBytes() + " bytes unread on " + name);
        }
        return handler;
    }

    private synchronized void add(MessageBuilder<?> message) {
        if (message.index < 0 || message.index > 255 || byIndex.containsKey(message.index) || byClass.containsKey(message.type)) {
            throw new IllegalStateException("message " + message.type.getName() + " #" + message.index + " clashes on " + name);
        }
        byClass.put(message.type, message);
        byIndex.put(message.index, message);
    }

    // One message type: built by the mod's messageBuilder(...).encoder(...).decoder(...).consumerMainThread(...).add().
    public static final class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<MSG> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || consumer == null) {
                throw new IllegalStateException(type.getName() + " needs an encoder, a decoder and a consumer");
            }
            channel.add(this);
        }

        private void write(Object message, FriendlyByteBuf buf) {
            encoder.accept(type.cast(message), buf);
        }

        private Runnable read(FriendlyByteBuf buf, NetworkEvent.Context context) {
            MSG message = decoder.apply(buf);
            return () -> consumer.accept(message, () -> context);
        }
    }
}
