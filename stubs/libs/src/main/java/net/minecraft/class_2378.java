// Stand-in for Minecraft's Registry (intermediary class_2378), for building and running the mod outside the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Values known by id, filled by {@link #method_10230}. */
public class class_2378<T> {
    private final Map<T, class_2960> ids = new HashMap<>();

    /** register: gives a value its id in a registry; returns the value. */
    public static <T> T method_10230(class_2378<? super T> registry, class_2960 id, T value) {
        // Repeats overwrite here; Minecraft throws on duplicates.
        registry.ids.put(value, id);
        return value;
    }

    /** getId: null for a value never registered. */
    @Nullable
    public class_2960 method_10221(T value) {
        return ids.get(value);
    }
}
