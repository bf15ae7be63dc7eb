// Stand-in for TextureAtlasSprite (Minecraft 1.20.1): type only, no sprite is ever asked for.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
