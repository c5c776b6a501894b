// Stand-in for Cobblemon's ShowdownMoveset, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

/** The moves a choice request offers one active Pokémon. */
public class ShowdownMoveset {
}
