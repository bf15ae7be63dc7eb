/*
 * An item frame that tells Map3DChunkUpdateTracker whenever its stack is set or the frame is
 * removed. On calls where f_46443_ is false, it also clears a held Map3DItem whose id is missing
 * from Map3DIndexSavedData. m_6921_ widens the frame's box by the map's capture height relative to
 * its horizontal span.
 */
package com.garbemex.maps3d.entity;

import com.garbemex.maps3d.items.Map3DItem;
import com.garbemex.maps3d.map3d.Map3DChunkUpdateTracker;
import com.garbemex.maps3d.map3d.Map3DIndexSavedData;
import com.garbemex.maps3d.registry.ModEntities;
import com.garbemex.maps3d.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class Map3DItemFrameEntity extends ItemFrame {
    public Map3DItemFrameEntity(EntityType<? extends Map3DItemFrameEntity> type, Level level) {
        super(type, level);
    }

    public Map3DItemFrameEntity(Level level, BlockPos pos, Direction direction) {
        super(ModEntities.map3DItemFrame(), level, pos, direction);
    }

    @Override
    public void m_31789_(ItemStack stack, boolean updateNeighbours) {
        super.m_31789_(stack, updateNeighbours);
        Map3DChunkUpdateTracker.updateFrame(this);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        Map3DChunkUpdateTracker.updateFrame(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs only when f_46443_ is false and f_19797_ is a multiple of 20, so the index lookup
        // happens on one call in twenty. The ServerLevel cast below is reached only through this
        // guard.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 20 == 0) {
            ItemStack stack = this.m_31822_().m_41777_();
            if (stack.m_41720_() instanceof Map3DItem && Map3DItem.isInitialized(stack)) {
                int id = Map3DItem.getMapId(stack);
                Map3DIndexSavedData index = Map3DIndexSavedData.get((ServerLevel) this.m_9236_());
                if (!index.contains(id)) {
                    // The stack is set again only when clearMap reports that it cleared the map.
                    // That call goes through the m_31789_ override above, so the tracker also
                    // learns of the cleared map.
                    if (Map3DItem.clearMap(stack, id)) {
                        this.m_31789_(stack, true);
                    }
                }
            }
        }
    }

    @Override
    public AABB m_6921_() {
        ItemStack stack = this.m_31822_();
        double captureDepth = 1.0D;
        if (stack.m_41720_() instanceof Map3DItem && Map3DItem.isInitialized(stack)) {
            // max(1, ...) keeps the divisor at least 1 when getGridChunks returns 0. Example: 2
            // chunks give 32 blocks, and a capture height of 64 gives depth 2.0, so the box grows
            // by 2.5. A height of 16 gives 0.5, which is raised to 1.0, so 1.5.
            int horizontalBlocks = Math.max(1, Map3DItem.getGridChunks(stack) * 16);
            captureDepth = Math.max(1.0D, (double) Map3DItem.getCaptureHeight(stack) / horizontalBlocks);
        }
        return this.m_20191_().m_82400_(captureDepth + 0.5D);
    }

    @Override
    protected ItemStack m_142590_() {
        return new ItemStack(ModItems.map3DItemFrame());
    }
}
