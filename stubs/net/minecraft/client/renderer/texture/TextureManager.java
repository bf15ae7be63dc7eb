// Stand-in for TextureManager (Minecraft 1.20.1): textures by location; the block atlas is 1024 wide with 4 mip levels.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, key ->
                key.equals(TextureAtlas.f_118259_) ? new TextureAtlas(1024, 4) : new AbstractTexture(64, 0));
    }
}
