// Stand-in for TextureAtlas (Minecraft 1.20.1): the block atlas texture.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");

    public TextureAtlas(int width, int mipLevels) {
        super(width, mipLevels);
    }
}
