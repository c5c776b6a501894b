// Stand-in for Cobblemon's BattlePokemon, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles.pokemon;

/** A Pokémon as it stands in a battle. */
public class BattlePokemon {
}
