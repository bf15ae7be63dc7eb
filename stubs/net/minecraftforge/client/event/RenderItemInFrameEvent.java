// Stand-in for Forge's RenderItemInFrameEvent: posted before a frame's item is drawn; cancel to draw it yourself.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike Forge's event, this stub has no getRenderer or getPackedLight accessor.
 */
public class RenderItemInFrameEvent extends Event {
    private final ItemFrame frame;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;

    public RenderItemInFrameEvent(ItemFrame frame, PoseStack poseStack, MultiBufferSource buffers) {
        this.frame = frame;
        this.poseStack = poseStack;
        this.buffers = buffers;
    }

    public ItemStack getItemStack() {
        return frame.m_31822_();
    }

    public ItemFrame getItemFrameEntity() {
        return frame;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return buffers;
    }
}
