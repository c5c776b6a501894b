// Stand-in for brigadier's StringReader, for building and running the mod outside the game.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over the typed command, from which the arguments read their values. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /**
     * Brigadier reads the value with readString, so a quoted "true" works there; this stub reads
     * unquoted text only and throws plain messages.
     */
    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readUnquotedString();
        if (value.isEmpty()) {
            throw new CommandSyntaxException("Expected bool");
        }
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        cursor = start;
        throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + value + "'");
    }
}
