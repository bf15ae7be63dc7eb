// Stand-in for ShaderInstance (Minecraft 1.20.1): a named shader program; nothing is compiled here.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
