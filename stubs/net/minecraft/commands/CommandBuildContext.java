// Stand-in for the Minecraft server (a host program, not rebuilt here): just what the mod and the stand-in server use.
package net.minecraft.commands;

/** The game's registries as seen while commands are built; this stand-in holds none, so any block id is taken. */
public class CommandBuildContext {
}
