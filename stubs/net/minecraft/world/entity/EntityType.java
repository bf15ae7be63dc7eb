// Stand-in for Minecraft's EntityType (1.20.1): an entity kind with its size and id.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(0.6F, 1.8F, "minecraft:player");
    public static final EntityType<ItemFrame> f_147033_ =
            Builder.<ItemFrame>m_20704_(ItemFrame::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("minecraft:item_frame");

    private final float width;
    private final float height;
    private final String id;

    private EntityType(float width, float height, String id) {
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    // Only an "EntityTag" compound would change the entity; stacks here never carry one.
    public static void m_20620_(Level level, @Nullable Player player, Entity entity, CompoundTag tag) {
        if (tag.m_128441_("EntityTag")) {
            throw new UnsupportedOperationException("stand-in");
        }
    }

    @Override
    public String toString() {
        return id;
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private float width = 0.6F;
        private float height = 1.8F;

        // Nothing creates entities by their type here, so the factory and category are not kept.
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>();
        }

        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        // Tracking range and update interval: entities are not sent over a network here.
        public Builder<T> m_20702_(int chunks) {
            return this;
        }

        public Builder<T> m_20717_(int ticks) {
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(width, height, id);
        }
    }
}
