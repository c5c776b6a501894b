// Stand-in for Cobblemon's Moves registry, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.moves;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/** Every move the game knows, by Showdown id; filled by {@link #register} (the game loads them from its data). */
public final class Moves {
    private static final Map<String, MoveTemplate> BY_NAME = new ConcurrentHashMap<>();

    private Moves() {
    }

    /** Adds a move, replacing one of the same name; returns it. */
    public static MoveTemplate register(MoveTemplate template) {
        BY_NAME.put(template.getName().toLowerCase(Locale.ROOT), template);
        return template;
    }

    /** The move of that name, in any case; null for none. */
    @Nullable
    public static MoveTemplate getByName(String name) {
        return BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }
}
