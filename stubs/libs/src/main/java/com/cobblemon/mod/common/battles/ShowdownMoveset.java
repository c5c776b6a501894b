// Stand-in for Cobblemon's ShowdownMoveset, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import java.util.List;

/** The moves a choice request offers one active Pokémon, and whether it is trapped (cannot switch out). */
public class ShowdownMoveset {
    private final List<InBattleMove> moves;
    private final boolean trapped;

    public ShowdownMoveset(List<InBattleMove> moves, boolean trapped) {
        this.moves = List.copyOf(moves);
        this.trapped = trapped;
    }

    public List<InBattleMove> getMoves() {
        return moves;
    }

    public boolean getTrapped() {
        return trapped;
    }
}
