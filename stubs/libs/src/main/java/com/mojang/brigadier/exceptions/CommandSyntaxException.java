// Stand-in for brigadier's CommandSyntaxException, for building and running the mod outside the game.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
