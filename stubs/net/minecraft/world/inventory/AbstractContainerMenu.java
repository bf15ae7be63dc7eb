// Stand-in for Minecraft's AbstractContainerMenu (1.20.1): a menu's slots and the stack on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;

    public ItemStack m_142621_() {
        return carried;
    }

    // The sync a real server would send to the client: nothing to send here.
    public void m_38946_() {
    }
}
