// Stand-in for blaze3d's RenderSystem (Minecraft 1.20.1): the current shader and projection.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class RenderSystem {
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static ShaderInstance shader;

    public static void setShader(ShaderInstance instance) {
        shader = instance;
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    /**
     * Ignores both arguments; RenderSystem records the texture for that sampler unit.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }
}
