// Stand-in for ShaderInstance (Minecraft 1.20.1): a shader program; nothing is compiled here.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
