// Stand-in for Forge's Dist: the physical side a subscriber asks for (both run in the stand-in).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
