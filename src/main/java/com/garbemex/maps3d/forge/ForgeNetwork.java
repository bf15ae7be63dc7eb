/*
 * Registers the mod's eleven packet types on one Forge SimpleChannel, then installs itself as the
 * ModNetwork adapter so shared code sends without touching Forge. Client-to-server packets are
 * handled with the sending player, and server-to-client ones with no arguments. All of them run
 * through consumerMainThread. Message ids come from a static counter, so the order of the
 * messageBuilder calls fixes each packet's discriminator and must be the same on client and
 * server.
 */
package com.garbemex.maps3d.forge;

import com.garbemex.maps3d.Maps3D;
import com.garbemex.maps3d.network.ModNetwork;
import com.garbemex.maps3d.network.packet.Map3DBeginS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DBlockUpdatesS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DCacheLimitS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DChunkS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DEndS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DGenerationCompleteC2SPacket;
import com.garbemex.maps3d.network.packet.Map3DGenerationRejectedS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DInactiveS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DRemovedS2CPacket;
import com.garbemex.maps3d.network.packet.Map3DSettingsC2SPacket;
import com.garbemex.maps3d.network.packet.RequestMap3DRefreshC2SPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ForgeNetwork implements ModNetwork.Adapter {

    /**
     * Serves as the advertised version, and both sides accept a peer only when its string equals
     * this one. A change to packet layout or registration order needs a new value here to keep
     * mismatched peers apart.
     */
    private static final String PROTOCOL = "2";

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(Maps3D.MOD_ID, "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Discriminator counter, incremented once per registration: the first packet below gets 0 and
     * the last gets 10. It is never reset, so another initialize call would register every packet
     * again starting at 11.
     */
    private static int id = 0;

    private ForgeNetwork() {
    }

    /**
     * Called once, from the Maps3DForge constructor. Inserting a packet anywhere but the end
     * shifts the ids of every later one.
     */
    public static void initialize() {
        CHANNEL.messageBuilder(RequestMap3DRefreshC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RequestMap3DRefreshC2SPacket::encode)
                .decoder(RequestMap3DRefreshC2SPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleServer(context.get().getSender()))
                .add();
        CHANNEL.messageBuilder(Map3DSettingsC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Map3DSettingsC2SPacket::encode)
                .decoder(Map3DSettingsC2SPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleServer(context.get().getSender()))
                .add();
        CHANNEL.messageBuilder(Map3DGenerationCompleteC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Map3DGenerationCompleteC2SPacket::encode)
                .decoder(Map3DGenerationCompleteC2SPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleServer(context.get().getSender()))
                .add();

        // Server-to-client registrations start here at id 3. Their handlers take nothing from the
        // context.
        CHANNEL.messageBuilder(Map3DGenerationRejectedS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Map3DGenerationRejectedS2CPacket::encode)
                .decoder(Map3DGenerationRejectedS2CPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleClient())
                .add();
        CHANNEL.messageBuilder(Map3DCacheLimitS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Map3DCacheLimitS2CPacket::encode)
                .decoder(Map3DCacheLimitS2CPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleClient())
                .add();
        CHANNEL.messageBuilder(Map3DBeginS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Map3DBeginS2CPacket::encode)
                .decoder(Map3DBeginS2CPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleClient())
                .add();
        CHANNEL.messageBuilder(Map3DChunkS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Map3DChunkS2CPacket::encode)
                .decoder(Map3DChunkS2CPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleClient())
                .add();
        CHANNEL.messageBuilder(Map3DBlockUpdatesS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Map3DBlockUpdatesS2CPacket::encode)
                .decoder(Map3DBlockUpdatesS2CPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleClient())
                .add();
        CHANNEL.messageBuilder(Map3DInactiveS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Map3DInactiveS2CPacket::encode)
                .decoder(Map3DInactiveS2CPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleClient())
                .add();
        CHANNEL.messageBuilder(Map3DRemovedS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Map3DRemovedS2CPacket::encode)
                .decoder(Map3DRemovedS2CPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleClient())
                .add();
        CHANNEL.messageBuilder(Map3DEndS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Map3DEndS2CPacket::encode)
                .decoder(Map3DEndS2CPacket::decode)
                .consumerMainThread((packet, context) -> packet.handleClient())
                .add();

        // Installed last, after all eleven messages are on the channel.
        ModNetwork.install(new ForgeNetwork());
    }

    @Override
    public void sendToPlayer(ServerPlayer player, Object packet) {
        // PLAYER targets the single connection of the given player; the supplier only wraps the
        // argument.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    @Override
    public void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }
}
