// Stand-in for ItemFrameRenderer (Minecraft 1.20.1): draws the frame with the model it picks, then the held
// item unless a RenderItemInFrameEvent listener cancels it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderItemInFrameEvent;
import net.minecraftforge.common.MinecraftForge;

public class ItemFrameRenderer<T extends ItemFrame> extends EntityRenderer<T> {
    private ModelResourceLocation lastModel;

    public ItemFrameRenderer(EntityRendererProvider.Context context) {
    }

    @Override
    public void render(T frame, PoseStack pose, MultiBufferSource buffers, int light) {
        ItemStack stack = frame.m_31822_();
        lastModel = getFrameModelResourceLoc(frame, stack);
        RenderType atlas = RenderType.m_110497_(TextureAtlas.f_118259_);
        // The frame is not turned to face its direction here, as the real renderer does.
        pose.m_85836_();
        box(buffers.m_6299_(atlas), pose, new float[] {-0.375f, -0.375f, 0.4375f},
                new float[] {0.375f, 0.375f, 0.5f}, light);
        if (!stack.m_41619_()) {
            pose.m_252781_(Axis.f_252403_.m_252977_(frame.m_31823_() * 45.0f));
            if (!MinecraftForge.EVENT_BUS.post(new RenderItemInFrameEvent(frame, pose, buffers)))
                box(buffers.m_6299_(atlas), pose, new float[] {-0.25f, -0.25f, 0.43f},
                        new float[] {0.25f, 0.25f, 0.4375f}, light);
        }
        pose.m_85849_();
    }

    private ModelResourceLocation getFrameModelResourceLoc(T frame, ItemStack stack) {
        String model = frame.m_6095_() == EntityType.f_147033_ ? "glow_item_frame" : "item_frame";
        // Always the map=false variant; the real renderer picks map=true when the frame holds a
        // filled map.
        return ModelResourceLocation.m_245263_(model, "map=false");
    }

    public ModelResourceLocation lastModel() {
        return lastModel;
    }
}
