// Stand-in for Cobblemon's PersistentStatusContainer, for building and running the mod outside the game.
package com.cobblemon.mod.common.pokemon.status;

/** The status a Pokémon has. */
public class PersistentStatusContainer {
    private final PersistentStatus status;

    public PersistentStatusContainer(PersistentStatus status) {
        this.status = status;
    }

    public PersistentStatus getStatus() {
        return status;
    }
}
