// Stand-in for Minecraft's Text / Component (intermediary class_2561), for building and running the mod outside the game.
package net.minecraft;

/** A piece of chat or screen text; here always a plain literal. */
public final class class_2561 {
    private final String text;

    private class_2561(String text) {
        this.text = text;
    }

    /** literal */
    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    /** The plain text, as brigadier's Message gives it. */
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
