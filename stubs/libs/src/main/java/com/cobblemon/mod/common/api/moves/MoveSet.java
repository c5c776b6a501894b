// Stand-in for Cobblemon's MoveSet, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.List;

/** The up to four moves a Pokémon knows. */
public class MoveSet {
    public static final int MOVE_COUNT = 4;

    private final List<Move> moves = new ArrayList<>();

    /** Teaches a move; refused (false) when four are known. */
    public boolean add(Move move) {
        return moves.size() < MOVE_COUNT && moves.add(move);
    }

    public List<Move> getMoves() {
        return List.copyOf(moves);
    }
}
