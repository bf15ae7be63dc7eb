// Stand-in for Minecraft's Item (1.20.1): an item kind with its stack size, registered id, use hooks and tooltip.
package net.minecraft.world.item;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;

    /**
     * Only the stack size is kept from Properties.
     */
    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    public Item m_5456_() {
        return this;
    }

    public int maxStackSize() {
        return maxStackSize;
    }

    // The registered name, e.g. "maps3d:map_3d"; vanilla items are registered by Items.
    @Nullable
    public String id() {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(this);
        return key == null ? null : key.toString();
    }

    @Nullable
    public static Item byId(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? null : ForgeRegistries.ITEMS.getValue(key);
    }

    // "maps3d:map_3d" is named by the key item.maps3d.map_3d.
    public Component description() {
        return Component.m_237115_("item." + String.valueOf(id()).replace(':', '.'));
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        // Gives the full id with its namespace, or "null" when unregistered, whereas Minecraft's
        // Item.toString gives only the path.
        return String.valueOf(id());
    }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties m_41487_(int size) {
            maxStackSize = size;
            return this;
        }
    }
}
