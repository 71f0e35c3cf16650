// Stand-in for the Minecraft server (a host program, not rebuilt here): just what the mod and the stand-in server use.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The world: the blocks set in it by position; every other position holds what the game generated. */
public class ServerLevel {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        return true;
    }

    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }
}
