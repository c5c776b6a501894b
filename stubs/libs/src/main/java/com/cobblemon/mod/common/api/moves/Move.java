// Stand-in for Cobblemon's Move, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.moves;

/** A move a Pokémon knows, with the PP it has left. */
public class Move {
    private final MoveTemplate template;
    private int currentPp;

    public Move(MoveTemplate template, int currentPp) {
        this.template = template;
        this.currentPp = currentPp;
    }

    public MoveTemplate getTemplate() {
        return template;
    }

    public String getName() {
        return template.getName();
    }

    public int getCurrentPp() {
        return currentPp;
    }

    public void setCurrentPp(int currentPp) {
        this.currentPp = Math.max(0, Math.min(template.getPp(), currentPp));
    }

    public int getMaxPp() {
        return template.getPp();
    }
}
