// Stand-in for Minecraft's InventoryMenu (1.20.1): the player's own menu, one slot per inventory slot.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        for (int i = 0; i < inventory.m_6643_(); i++) {
            f_38839_.add(new Slot(inventory, i));
        }
    }
}
