/*
 * Draws a flat head icon for every player in the client level who stands inside a snapshot's
 * square, textured from that player's own skin. render expects a pose already in block units with
 * local 0 at the snapshot's start corner. It draws nothing when the level's dimension id differs
 * from the snapshot's.
 */
package com.garbemex.maps3d.client.map3d;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.joml.Matrix4f;

public final class Map3DPlayerHeadRenderer {

    /**
     * Half of the 2.4-block icon width, the same size as the local player marker.
     */
    private static final float HALF_SIZE = 1.2F;

    private Map3DPlayerHeadRenderer() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, ClientMap3DState.MapSnapshot snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().m_135782_().equals(snapshot.dimension())) {
            return;
        }

        // Bounds and height follow the marker rule: [0, width) on X and Z, and height 1.8 above
        // the player limited to 0.2..height+2.
        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            double localX = player.m_20185_() - snapshot.startX();
            double localZ = player.m_20189_() - snapshot.startZ();
            if (localX < 0.0
                    || localZ < 0.0
                    || localX >= snapshot.widthBlocks()
                    || localZ >= snapshot.widthBlocks()
            ) {
                continue;
            }

            float localY = (float) Mth.m_14008_(
                    player.m_20186_() - snapshot.baseY() + 1.8, 0.2, snapshot.height() + 2.0
            );
            // One render type is made per player from that player's skin, so the face and hat
            // quads share a consumer.
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110497_(player.m_108560_()));
            Matrix4f matrix = pose.m_85850_().m_252922_();
            addFaceQuad(
                    consumer, matrix, (float) localX, localY, (float) localZ,
                    0.125F, 0.125F, 0.25F, 0.25F
            );
            // The hat layer uses U 0.625..0.75 and sits 0.02 higher so it does not share a plane
            // with the face quad; it is drawn only when m_36170_ reports the HAT part.
            if (player.m_36170_(PlayerModelPart.HAT)) {
                addFaceQuad(
                        consumer, matrix, (float) localX, localY + 0.02F, (float) localZ,
                        0.625F, 0.125F, 0.75F, 0.25F
                );
            }
        }
    }

    /**
     * Each quad is horizontal, centred on the given X/Z at height y with corners ±HALF_SIZE, and
     * maps u0..u1 and v0..v1 across it.
     */
    private static void addFaceQuad(VertexConsumer consumer, Matrix4f matrix, float centerX, float y, float centerZ, float u0, float v0, float u1, float v1) {
        consumer.m_252986_(matrix, centerX - HALF_SIZE, y, centerZ + HALF_SIZE).m_6122_(255, 255, 255, 255).m_7421_(u0, v0).m_85969_(15728880).m_5752_();
        consumer.m_252986_(matrix, centerX + HALF_SIZE, y, centerZ + HALF_SIZE).m_6122_(255, 255, 255, 255).m_7421_(u1, v0).m_85969_(15728880).m_5752_();
        consumer.m_252986_(matrix, centerX + HALF_SIZE, y, centerZ - HALF_SIZE).m_6122_(255, 255, 255, 255).m_7421_(u1, v1).m_85969_(15728880).m_5752_();
        consumer.m_252986_(matrix, centerX - HALF_SIZE, y, centerZ - HALF_SIZE).m_6122_(255, 255, 255, 255).m_7421_(u0, v1).m_85969_(15728880).m_5752_();
    }
}
