// Stand-in for RenderType (Minecraft 1.20.1): the chunk layers and one entity type per texture; setup
// selects the type's shader.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final List<RenderType> CHUNK_LAYERS = List.of(chunk("solid"), chunk("cutout_mipped"),
            chunk("cutout"), chunk("translucent"), chunk("tripwire"));
    private static final Map<ResourceLocation, RenderType> ENTITY = new ConcurrentHashMap<>();
    private static RenderType active;
    private final String name;
    private final ShaderInstance shader;
    private final int bufferSize;

    private RenderType(String name, int bufferSize) {
        this.name = name;
        this.shader = new ShaderInstance();
        this.bufferSize = bufferSize;
    }

    private static RenderType chunk(String name) {
        return new RenderType(name, 4096);
    }

    public static List<RenderType> m_110506_() {
        return CHUNK_LAYERS;
    }

    public static RenderType m_110497_(ResourceLocation texture) {
        return ENTITY.computeIfAbsent(texture,
                key -> new RenderType("entity[" + key + "]", 256));
    }

    public static RenderType active() {
        return active;
    }

    public String name() {
        return name;
    }

    public int m_110507_() {
        return bufferSize;
    }

    /**
     * Only sets the shader and records this type as active; the real setup also applies texture,
     * blending, depth and other render state.
     */
    public void m_110185_() {
        RenderSystem.setShader(shader);
        active = this;
    }

    public void m_110188_() {
        active = null;
    }

    @Override
    public String toString() {
        return name;
    }
}
