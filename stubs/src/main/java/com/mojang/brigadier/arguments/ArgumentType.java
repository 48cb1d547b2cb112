// Stand-in for Brigadier's ArgumentType (the host can't be had from a registry here).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Host side: reads the value of one token of the command line, already unquoted.
     */
    T parse(String token) throws CommandSyntaxException;
}
