// Stand-in for ItemOverrides (Minecraft 1.20.1): type only.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
}
