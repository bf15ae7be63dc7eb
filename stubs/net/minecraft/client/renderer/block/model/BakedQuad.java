// Stand-in for BakedQuad (Minecraft 1.20.1): four BLOCK-format vertices (8 ints each) facing one direction.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
    private final int[] vertices;
    private final Direction direction;

    public BakedQuad(int[] vertices, Direction direction) {
        this.vertices = vertices;
        this.direction = direction;
    }

    public int[] vertices() {
        return vertices;
    }

    public Direction direction() {
        return direction;
    }
}
