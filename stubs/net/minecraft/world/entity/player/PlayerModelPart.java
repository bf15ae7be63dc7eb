// Stand-in for Minecraft's PlayerModelPart (1.20.1): skin layers a player can show.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    HAT
}
