// Stand-in for Brigadier, the command library of the Minecraft server, which no registry here serves.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the argument being typed. */
public record Suggestions(List<String> list) {
}
