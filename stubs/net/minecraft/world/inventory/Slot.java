// Stand-in for Minecraft's Slot (1.20.1): one inventory slot seen by a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final Inventory container;
    private final int index;

    public Slot(Inventory container, int index) {
        this.container = container;
        this.index = index;
    }

    public ItemStack m_7993_() {
        return container.m_8020_(index);
    }

    // Nothing caches slot contents here, so there is nothing to mark.
    public void m_6654_() {
    }
}
