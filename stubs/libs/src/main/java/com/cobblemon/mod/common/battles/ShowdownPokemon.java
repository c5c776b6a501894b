// Stand-in for Cobblemon's ShowdownPokemon, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import java.util.List;
import java.util.UUID;

/** A Pokémon of the actor's team as a choice request describes it: its current and base types, by name. */
public class ShowdownPokemon {
    private final UUID uuid;
    private final List<String> types;
    private final List<String> baseTypes;

    public ShowdownPokemon(UUID uuid, List<String> types, List<String> baseTypes) {
        this.uuid = uuid;
        this.types = List.copyOf(types);
        this.baseTypes = List.copyOf(baseTypes);
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<String> getBaseTypes() {
        return baseTypes;
    }
}
