// Stand-in for Minecraft's HumanoidArm (1.20.1): a player's left or right arm.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
