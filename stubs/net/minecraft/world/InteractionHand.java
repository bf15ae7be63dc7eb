// Stand-in for Minecraft's InteractionHand (1.20.1): the hand a player uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
