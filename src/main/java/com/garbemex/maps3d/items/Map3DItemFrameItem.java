/*
 * Places a Map3DItemFrameEntity against the face of the clicked block. The target is the clicked
 * position offset by the clicked face, and a present player can refuse it through m_36204_. The
 * stack's tag, if any, is applied to the new frame through EntityType.m_20620_ before placement is
 * checked. The frame is only added to the level when level.f_46443_ is false, while the stack is
 * shrunk on both sides once m_7088_ passes.
 */
package com.garbemex.maps3d.items;

import com.garbemex.maps3d.entity.Map3DItemFrameEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

public final class Map3DItemFrameItem extends Item {
    public Map3DItemFrameItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        BlockPos target = context.m_8083_().m_121945_(context.m_43719_());
        Direction direction = context.m_43719_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        if (player != null && !player.m_36204_(target, direction, stack)) {
            return InteractionResult.FAIL;
        }

        Level level = context.m_43725_();
        Map3DItemFrameEntity frame = new Map3DItemFrameEntity(level, target, direction);
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            EntityType.m_20620_(level, player, frame, tag);
        }

        // When m_7088_ fails the method returns CONSUME before m_41774_, so the stack is not
        // shrunk.
        if (!frame.m_7088_()) {
            return InteractionResult.CONSUME;
        }

        // m_7084_ and the game event run before m_7967_ adds the frame to the level.
        if (!level.f_46443_) {
            frame.m_7084_();
            level.m_220400_(player, GameEvent.f_157810_, frame.m_20182_());
            level.m_7967_(frame);
        }

        stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
