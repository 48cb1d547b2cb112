// Stand-in for Brigadier's StringArgumentType (the host can't be had from a registry here).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/**
 * The string() kind: one word or a "quoted string"; the dispatcher splits and unquotes the line.
 */
public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String token) {
        return token;
    }
}
