/*
 * Server-to-client notice that a map generation request was refused, with the Reason written as an
 * enum value. handleClient passes the reason's translation key to
 * ClientMap3DState.rejectGeneration.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.client.map3d.ClientMap3DState;

import net.minecraft.network.FriendlyByteBuf;

public record Map3DGenerationRejectedS2CPacket(Reason reason) {
    public static void encode(Map3DGenerationRejectedS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.reason);
    }

    public static Map3DGenerationRejectedS2CPacket decode(FriendlyByteBuf buffer) {
        return new Map3DGenerationRejectedS2CPacket(buffer.m_130066_(Reason.class));
    }

    public void handleClient() {
        ClientMap3DState.rejectGeneration(reason.translationKey);
    }

    /**
     * Each reason carries its own translation key, so adding a reason needs a matching key.
     */
    public enum Reason {
        BUSY("overlay.maps3d.map_3d.error.busy"),
        NOT_OPERATOR("overlay.maps3d.map_3d.error.not_operator");

        private final String translationKey;

        Reason(String translationKey) {
            this.translationKey = translationKey;
        }
    }
}
