// Stand-in for Brigadier's CommandSyntaxException (the host can't be had from a registry here).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
