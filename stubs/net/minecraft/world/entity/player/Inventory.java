// Stand-in for Minecraft's Inventory (1.20.1): 36 main slots (0-8 the hotbar) plus the offhand slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /**
     * Offhand is slot 36 here and there are no armor slots; Minecraft's Inventory puts armor at
     * 36-39 and the offhand at 40.
     */
    public static final int OFFHAND = 36;
    private final ItemStack[] items = new ItemStack[37];
    public int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.f_41583_);
    }

    public int m_6643_() {
        return items.length;
    }

    public ItemStack m_8020_(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    // Merges into matching stacks, then takes the first empty main slot; true when all of it fit.
    public boolean m_36054_(ItemStack stack) {
        for (int i = 0; i < OFFHAND && !stack.m_41619_(); i++) {
            ItemStack held = items[i];
            if (!held.m_41619_() && held.sameItemAndTag(stack)) {
                int moved = Math.min(stack.count(), held.m_41720_().maxStackSize() - held.count());
                held.setCount(held.count() + moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < OFFHAND && !stack.m_41619_(); i++) {
            if (items[i].m_41619_()) {
                items[i] = stack.m_41777_();
                stack.setCount(0);
            }
        }
        return stack.m_41619_();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (!items[i].m_41619_() && items[i].m_41720_().id() != null) {
                CompoundTag tag = items[i].save();
                tag.m_128405_("Slot", i);
                list.add(tag);
            }
        }
        return list;
    }

    /**
     * Slots absent from the list keep their old contents, whereas Minecraft's load clears every
     * slot first.
     */
    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            items[tag.m_128451_("Slot")] = ItemStack.of(tag);
        }
    }
}
