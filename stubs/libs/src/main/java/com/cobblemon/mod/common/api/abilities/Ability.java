// Stand-in for Cobblemon's Ability, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.abilities;

/** A Pokémon's ability, by its Showdown id, e.g. "levitate". */
public class Ability {
    private final String name;

    public Ability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
