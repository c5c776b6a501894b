// Stand-in for Cobblemon's Targetable, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

/** A place on the field a move can be aimed at. */
public interface Targetable {
    /** Every active slot in the battle, on both sides. */
    Iterable<? extends Targetable> getAllActivePokemon();

    /** The Showdown position, e.g. "p2a". */
    String getPNX();

    BattleSide getSide();

    boolean hasPokemon();

    default boolean isAllied(Targetable other) {
        return getSide() == other.getSide();
    }
}
