// Stand-in for Brigadier, the command library of the Minecraft server, which no registry here serves.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** true or false. */
public class BoolArgumentType implements ArgumentType<Boolean> {
    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only unquoted words are read here; Brigadier also takes a quoted "true" or "false".
        String text = reader.readUnquotedString();
        if (!text.equals("true") && !text.equals("false")) {
            throw new CommandSyntaxException(
                    "Invalid bool, expected true or false but found '" + text + "'", reader.getString(), start);
        }
        return Boolean.valueOf(text);
    }
}
