// Stand-in for EntityRenderDispatcher (Minecraft 1.20.1): renderers by entity type (vanilla frame, the mod's
// registered ones) and the player renderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import standin.forge.ModLoader;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers;
    private PlayerRenderer playerRenderer;

    private synchronized void load() {
        if (renderers != null) return;
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        renderers = new HashMap<>();
        // Only this vanilla type gets a renderer here; the real dispatcher registers renderers for
        // every vanilla entity type when resources reload.
        renderers.put(EntityType.f_147033_, new ItemFrameRenderer<>(context));
        ModLoader.entityRenderers().forEach((type, provider) -> renderers.put(type, provider.create(context)));
        playerRenderer = new PlayerRenderer();
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        load();
        EntityRenderer<?> renderer = entity instanceof AbstractClientPlayer
                ? playerRenderer : renderers.get(entity.m_6095_());
        return (EntityRenderer<? super T>) renderer;
    }

    public <T extends Entity> void render(T entity, PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super T> renderer = m_114382_(entity);
        if (renderer == null) throw new IllegalStateException("no renderer for " + entity.m_6095_());
        renderer.render(entity, pose, buffers, light);
    }
}
