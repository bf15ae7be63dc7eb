/*
 * Holds the frame entity type passed to install and returns it from map3DItemFrame, which fails
 * until install has run.
 */
package com.garbemex.maps3d.registry;

import com.garbemex.maps3d.entity.Map3DItemFrameEntity;

import net.minecraft.world.entity.EntityType;

public final class ModEntities {
    private static EntityType<Map3DItemFrameEntity> map3DItemFrame;

    private ModEntities() {
    }

    public static void install(EntityType<Map3DItemFrameEntity> map3DItemFrame) {
        ModEntities.map3DItemFrame = map3DItemFrame;
    }

    public static EntityType<Map3DItemFrameEntity> map3DItemFrame() {
        // Calling this before install, or after installing null, throws instead of returning null.
        if (map3DItemFrame == null) {
            throw new IllegalStateException("map_3d_item_frame is not registered");
        }

        return map3DItemFrame;
    }
}
