// Stand-in for Minecraft's world generation: plain built-in terrain (overworld: bedrock, stone, dirt, grass,
// a pond near the origin and a few leaf bushes; nether: bedrock and stone).
package standin;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class Terrain {
    // Fills the sections directly: generation is not a block change (LevelChunk.setBlockState is not called).
    public static LevelChunk generate(Level level, int chunkX, int chunkZ) {
        LevelChunk chunk = new LevelChunk(level, chunkX, chunkZ);
        boolean nether = level.m_6042_().f_63856_();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = chunkX * 16 + lx;
                int z = chunkZ * 16 + lz;
                boolean pond = !nether && (x - 12) * (x - 12) + (z - 12) * (z - 12) <= 30;
                for (int y = -64; y <= (nether ? 40 : 63); y++) {
                    BlockState state = y == -64 ? Blocks.BEDROCK.m_49966_()
                            : nether || y < 60 ? Blocks.STONE.m_49966_()
                            : pond && y > 60 ? Blocks.WATER.m_49966_()
                            : y < 63 ? Blocks.DIRT.m_49966_() : Blocks.GRASS_BLOCK.m_49966_();
                    set(chunk, lx, y, lz, state);
                }
                int bx = Math.floorMod(x, 32) - 24;
                int bz = Math.floorMod(z, 32) - 4;
                if (!nether && bx >= 0 && bx < 3 && bz >= 0 && bz < 3) {
                    set(chunk, lx, 64, lz, Blocks.OAK_LEAVES.m_49966_());
                    if (bx == 1 && bz == 1) {
                        set(chunk, lx, 65, lz, Blocks.OAK_LEAVES.m_49966_());
                    }
                }
            }
        }
        return chunk;
    }

    private static void set(LevelChunk chunk, int x, int y, int z, BlockState state) {
        chunk.m_183278_(chunk.m_151564_(y)).setBlockState(x, y & 15, z, state);
    }
}
