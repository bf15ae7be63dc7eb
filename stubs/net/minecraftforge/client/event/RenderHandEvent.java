// Stand-in for Forge's RenderHandEvent: posted for each hand before it is drawn; cancel to draw it yourself.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike Forge's RenderHandEvent, this stub has no getItemStack or getPartialTick accessor.
 */
public class RenderHandEvent extends Event {
    private final InteractionHand hand;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final int light;
    private final float pitch;
    private final float swing;
    private final float equip;

    public RenderHandEvent(InteractionHand hand, PoseStack poseStack, MultiBufferSource buffers, int light,
            float pitch, float swing, float equip) {
        this.hand = hand;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.light = light;
        this.pitch = pitch;
        this.swing = swing;
        this.equip = equip;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return buffers;
    }

    public int getPackedLight() {
        return light;
    }

    public float getInterpolatedPitch() {
        return pitch;
    }

    public float getSwingProgress() {
        return swing;
    }

    public float getEquipProgress() {
        return equip;
    }
}
