// Stand-in for Cobblemon's Stat, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.pokemon.stats;

/** A stat of a Pokémon; the standard ones are {@link Stats}. */
public interface Stat {
}
