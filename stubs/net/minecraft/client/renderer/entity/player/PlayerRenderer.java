// Stand-in for PlayerRenderer (Minecraft 1.20.1): first-person arms as boxes textured with the player's skin.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;

public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer> {
    @Override
    public void render(AbstractClientPlayer player, PoseStack pose, MultiBufferSource buffers, int light) {
        // Rendering the whole player throws here, unlike Minecraft's PlayerRenderer, which draws
        // the player model.
        throw new UnsupportedOperationException("stand-in");
    }

    public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        arm(pose, buffers, light, player, -0.1875f);
    }

    public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        arm(pose, buffers, light, player, -0.0625f);
    }

    private static void arm(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            float x) {
        box(buffers.m_6299_(RenderType.m_110497_(player.m_108560_())), pose,
                new float[] {x, -0.125f, -0.125f}, new float[] {x + 0.25f, 0.625f, 0.125f}, light);
    }
}
