// Stand-in for the Minecraft server (a host program, not rebuilt here): just what the mod and the stand-in server use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** A kind of block, by its id. */
public record Block(String id) {
    /** The flag of setBlock that sends the change to the clients. */
    public static final int UPDATE_CLIENTS = 2;

    public BlockState defaultBlockState() {
        return new BlockState(this);
    }
}
