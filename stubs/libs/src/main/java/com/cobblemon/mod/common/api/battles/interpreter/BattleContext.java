// Stand-in for Cobblemon's BattleContext, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.battles.interpreter;

/**
 * Something in effect in a battle, on a side or on a Pokémon, by its Showdown id and the turn it began, e.g. weather
 * "raindance", a screen "reflect", a volatile "confusion", or one stage of a boost "atk".
 */
public class BattleContext {
    private final String id;
    private final int turn;
    private final Type type;

    public BattleContext(String id, int turn, Type type) {
        this.id = id;
        this.turn = turn;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public int getTurn() {
        return turn;
    }

    public Type getType() {
        return type;
    }

    /** The kinds of context, each kept in its own bucket. */
    public enum Type {
        STATUS,
        VOLATILE,
        BOOST,
        UNBOOST,
        WEATHER,
        TERRAIN,
        ROOM,
        HAZARD,
        SCREEN,
        TAILWIND,
        MISC
    }
}
