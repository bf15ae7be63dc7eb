/*
 * Makes item frames render with the map=true variant of the frame model when they hold an
 * initialized 3D map. The injection runs at the head of the model lookup and cancels it only in
 * that case. Any other frame, item or uninitialized map falls through to the original method.
 */
package com.garbemex.maps3d.mixin;

import com.garbemex.maps3d.entity.Map3DItemFrameEntity;
import com.garbemex.maps3d.items.Map3DItem;

import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemFrameRenderer.class)
public abstract class ItemFrameRendererMap3DMixin {
    @Inject(method = "getFrameModelResourceLoc", at = @At("HEAD"), cancellable = true)
    private void custom_mods$useMapFrameModel(ItemFrame frame, ItemStack stack, CallbackInfoReturnable<ModelResourceLocation> cir) {
        // All three checks must hold: the entity is a Map3DItemFrameEntity, the item is a
        // Map3DItem, and the stack is initialized.
        if (frame instanceof Map3DItemFrameEntity && stack.m_41720_() instanceof Map3DItem && Map3DItem.isInitialized(stack)) {
            // When the frame's type equals EntityType.f_147033_ the glow_item_frame model name is
            // used; otherwise the item_frame name is used.
            String model = frame.m_6095_() == EntityType.f_147033_ ? "glow_item_frame" : "item_frame";
            // Setting a return value on the cancellable callback skips the rest of the lookup.
            cir.setReturnValue(ModelResourceLocation.m_245263_(model, "map=true"));
        }
    }
}
