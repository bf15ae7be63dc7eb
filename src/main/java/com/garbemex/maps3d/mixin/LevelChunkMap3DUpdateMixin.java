/*
 * Hooks the return of LevelChunk.setBlockState to report real block changes in server levels to
 * Map3DChunkUpdateTracker. The hook runs after every block write, so it returns early in cheap
 * cases.
 */
package com.garbemex.maps3d.mixin;

import com.garbemex.maps3d.map3d.Map3DChunkUpdateTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class LevelChunkMap3DUpdateMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void custom_mods$mark3DMapChunkChanged(BlockPos pos, BlockState state, boolean moved, CallbackInfoReturnable<BlockState> cir) {
        // Skips when the call returned null, when the returned previous state is the same object
        // as the new state, or when the tracker has no active maps.
        if (cir.getReturnValue() == null || cir.getReturnValue() == state || !Map3DChunkUpdateTracker.hasActiveMaps()) {
            return;
        }
        Level level = ((LevelChunk) (Object) this).m_62953_();
        // Only ServerLevel instances are reported; chunks in any other kind of Level are ignored.
        if (level instanceof ServerLevel serverLevel) {
            Map3DChunkUpdateTracker.markChanged(serverLevel, pos, state);
        }
    }
}
