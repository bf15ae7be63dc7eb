/*
 * Serves a map snapshot's blocks to code reading a BlockAndTintGetter, such as the baking named in
 * the light engine error. Block and fluid states come from the snapshot by world coordinates.
 * Light is always full, shading is flat and block entities never exist, so results do not depend
 * on live world lighting. Only the light engine and biome tint use the client level captured at
 * construction.
 */
package com.garbemex.maps3d.client.map3d;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

final class Map3DSnapshotWorld implements BlockAndTintGetter {

    private final ClientMap3DState.MapSnapshot snapshot;
    @Nullable
    private final ClientLevel level;
    @Nullable
    private final BlockPos fallbackTintPos;

    /**
     * The level and the player's position are read once here, so this instance never sees a later
     * change of level.
     */
    Map3DSnapshotWorld(ClientMap3DState.MapSnapshot snapshot) {
        this.snapshot = snapshot;
        Minecraft minecraft = Minecraft.m_91087_();
        this.level = minecraft.f_91073_;
        this.fallbackTintPos = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20183_();
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return null;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return snapshot.blockStateAtWorld(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        // The fluid state is derived from the snapshot's block state rather than looked up on its
        // own.
        return m_8055_(pos).m_60819_();
    }

    @Override
    public float m_7717_(Direction direction, boolean shade) {
        // Returning 1 for every direction, together with light 15 below, keeps every face at full
        // brightness.
        return 1.0F;
    }

    @Override
    public LevelLightEngine m_5518_() {
        // The call fails when no client level existed at construction, because there is then no
        // engine to return.
        if (level == null) {
            throw new IllegalStateException("Cannot bake a 3D map without a client level");
        }

        return level.m_5518_();
    }

    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        return 15;
    }

    @Override
    public int m_45524_(BlockPos pos, int skyDarken) {
        return 15;
    }

    @Override
    public boolean m_45527_(BlockPos pos) {
        return true;
    }

    /**
     * The live level's tint is used when that level is in the snapshot's dimension and m_46805_
     * accepts the position. Otherwise the tint at the player's position from construction is used.
     * With neither available the result is 0xFFFFFF.
     */
    @Override
    public int m_6171_(BlockPos pos, ColorResolver resolver) {
        if (level != null
                && level.m_46472_().m_135782_().equals(snapshot.dimension())
                && level.m_46805_(pos)) {
            return level.m_6171_(pos, resolver);
        }

        if (level != null && fallbackTintPos != null) {
            return level.m_6171_(fallbackTintPos, resolver);
        }

        return 0xFFFFFF;
    }

    @Override
    public int m_141937_() {
        return snapshot.baseY();
    }

    @Override
    public int m_141928_() {
        return snapshot.height();
    }
}
