// Stand-in for Forge's ForgeRegistries: the item and entity type registries the mod fills.
package net.minecraftforge.registries;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import standin.forge.SimpleRegistry;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new SimpleRegistry<>("item");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new SimpleRegistry<>("entity_type");
}
