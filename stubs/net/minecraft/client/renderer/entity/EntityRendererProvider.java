// Stand-in for EntityRendererProvider (Minecraft 1.20.1): builds an entity renderer from the dispatcher's context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
    }
}
