/*
 * Holds the two items set together by install; both accessors go through require, so reading one
 * before install throws an IllegalStateException naming it.
 */
package com.garbemex.maps3d.registry;

import net.minecraft.world.item.Item;

public final class ModItems {
    private static Item map3D;
    private static Item map3DItemFrame;

    private ModItems() {
    }

    public static void install(Item map3D, Item map3DItemFrame) {
        ModItems.map3D = map3D;
        ModItems.map3DItemFrame = map3DItemFrame;
    }

    public static Item map3D() {
        return require(map3D, "map_3d");
    }

    public static Item map3DItemFrame() {
        return require(map3DItemFrame, "map_3d_item_frame");
    }

    /**
     * A null passed to install is rejected here just like an unset item.
     */
    private static Item require(Item item, String name) {
        if (item == null) {
            throw new IllegalStateException(name + " is not registered");
        }

        return item;
    }
}
