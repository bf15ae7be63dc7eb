// Stand-in for Minecraft's CreativeModeTab (1.20.1): a creative inventory tab, named by its key.
package net.minecraft.world.item;

public class CreativeModeTab {
}
