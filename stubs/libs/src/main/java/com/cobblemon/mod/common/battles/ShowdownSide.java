// Stand-in for Cobblemon's ShowdownSide, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import java.util.List;

/** The actor's team as a choice request describes it. */
public class ShowdownSide {
    private final List<ShowdownPokemon> pokemon;

    public ShowdownSide(List<ShowdownPokemon> pokemon) {
        this.pokemon = List.copyOf(pokemon);
    }

    public List<ShowdownPokemon> getPokemon() {
        return pokemon;
    }
}
