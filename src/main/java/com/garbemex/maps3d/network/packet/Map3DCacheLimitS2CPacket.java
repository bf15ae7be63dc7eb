/*
 * Server-to-client packet about the client's loaded-map limit. A positive requestedLimit sets the
 * limit in ClientMap3DState; zero or a negative value leaves it unchanged and only reports it.
 */
package com.garbemex.maps3d.network.packet;

import com.garbemex.maps3d.client.map3d.ClientMap3DState;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

public record Map3DCacheLimitS2CPacket(int requestedLimit) {
    public static void encode(Map3DCacheLimitS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.requestedLimit);
    }

    public static Map3DCacheLimitS2CPacket decode(FriendlyByteBuf buffer) {
        return new Map3DCacheLimitS2CPacket(buffer.m_130242_());
    }

    public void handleClient() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (requestedLimit > 0) {
            ClientMap3DState.setLoadedMapLimit(requestedLimit);
        }
        // The chat message is sent only when a local player exists. The same sign test picks the
        // set or the get message key, and the message shows loadedMapLimit() as it is after any
        // update.
        if (minecraft.f_91074_ != null) {
            String key = requestedLimit > 0
                    ? "command.maps3d.limit.set.success"
                    : "command.maps3d.limit.get.success";
            minecraft.f_91074_.m_5661_(Component.m_237110_(key, ClientMap3DState.loadedMapLimit()), false);
        }
    }
}
