// Stand-in for Cobblemon's PersistentStatus, for building and running the mod outside the game.
package com.cobblemon.mod.common.pokemon.status;

/** A status that stays after battle, by its Showdown name: "brn", "par", "slp", "frz", "psn" or "tox". */
public class PersistentStatus {
    private final String showdownName;

    public PersistentStatus(String showdownName) {
        this.showdownName = showdownName;
    }

    public String getShowdownName() {
        return showdownName;
    }
}
