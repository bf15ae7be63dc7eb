/*
 * Client-to-server request to generate a 3D map from the item in one hand, carrying the hand and
 * all generation settings. handleServer checks the item, then the permission, then the generation
 * lock, and sends a rejection packet if a check fails. It then stores the settings and opens the
 * map. The lock taken here stays held after a successful open and is released only by the
 * generation complete packet, or in the catch block if opening throws.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.items.Map3DItem;
import com.garbemex.maps3d.map3d.Map3DGenerationLock;
import com.garbemex.maps3d.map3d.Map3DPermissions;
import com.garbemex.maps3d.map3d.Map3DService;
import com.garbemex.maps3d.map3d.Map3DSettings;
import com.garbemex.maps3d.network.ModNetwork;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record Map3DSettingsC2SPacket(
        InteractionHand hand,
        int gridChunks,
        int captureHeight,
        boolean fixedBaseline,
        int baseline,
        boolean positioned,
        int startX,
        int startZ,
        boolean dynamic
) {
    /**
     * The write order here must match decode exactly, because the fields are read back by
     * position.
     */
    public static void encode(Map3DSettingsC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.hand);
        buffer.m_130130_(packet.gridChunks);
        buffer.m_130130_(packet.captureHeight);
        buffer.writeBoolean(packet.fixedBaseline);
        buffer.writeInt(packet.baseline);
        buffer.writeBoolean(packet.positioned);
        buffer.writeInt(packet.startX);
        buffer.writeInt(packet.startZ);
        buffer.writeBoolean(packet.dynamic);
    }

    public static Map3DSettingsC2SPacket decode(FriendlyByteBuf buffer) {
        return new Map3DSettingsC2SPacket(
                buffer.m_130066_(InteractionHand.class),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readBoolean()
        );
    }

    public void handleServer(ServerPlayer sender) {
        ItemStack stack = sender.m_21120_(hand);
        // Only a Map3DItem that is not yet initialized is handled; for any other item in that hand
        // the packet does nothing and sends no reply.
        if (stack.m_41720_() instanceof Map3DItem && !Map3DItem.isInitialized(stack)) {
            // Permission is checked before the lock, so a refused player never holds the
            // generation slot.
            if (!Map3DPermissions.canGenerate(sender)) {
                ModNetwork.sendToPlayer(sender,
                        new Map3DGenerationRejectedS2CPacket(Map3DGenerationRejectedS2CPacket.Reason.NOT_OPERATOR));
                return;
            }
            // When tryAcquire returns false the player gets a BUSY rejection, and no settings are
            // stored.
            if (!Map3DGenerationLock.tryAcquire(sender)) {
                ModNetwork.sendToPlayer(sender,
                        new Map3DGenerationRejectedS2CPacket(Map3DGenerationRejectedS2CPacket.Reason.BUSY));
                return;
            }
            try {
                // The settings are stored for this sender before Map3DService.open runs with the
                // same stack.
                Map3DSettings.set(
                        sender,
                        gridChunks,
                        captureHeight,
                        fixedBaseline,
                        baseline,
                        positioned,
                        startX,
                        startZ,
                        dynamic
                );
                Map3DService.open(sender.m_284548_(), sender, stack);
            } catch (RuntimeException exception) {
                // Free the generation slot if opening the map fails
                Map3DGenerationLock.release(sender);
                // Rethrown after the release, so the failure still reaches the caller while the
                // lock is already free.
                throw exception;
            }
        }
    }
}
