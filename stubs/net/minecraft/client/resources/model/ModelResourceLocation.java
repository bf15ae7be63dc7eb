// Stand-in for ModelResourceLocation (Minecraft 1.20.1): a model name "namespace:path#variant".
package net.minecraft.client.resources.model;

/**
 * A plain record naming a model, not a subclass of ResourceLocation as in Minecraft 1.20.1.
 */
public record ModelResourceLocation(String namespace, String path, String variant) {
    public static ModelResourceLocation m_245263_(String path, String variant) {
        return new ModelResourceLocation("minecraft", path, variant);
    }

    @Override
    public String toString() {
        return namespace + ":" + path + "#" + variant;
    }
}
