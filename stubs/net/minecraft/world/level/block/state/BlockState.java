// Stand-in for the Minecraft server (a host program, not rebuilt here): just what the mod and the stand-in server use.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** A block as placed in the world. */
public record BlockState(Block block) {
}
