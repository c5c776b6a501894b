// Stand-in for Cobblemon's InBattleMove, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

/**
 * A move as a choice request offers it: Showdown id, PP left and maximum, target kind and whether it is disabled.
 * A move the Pokémon is locked into (e.g. recharging) comes with no PP, here a maximum of 0.
 */
public class InBattleMove {
    private final String id;
    private final int pp;
    private final int maxpp;
    private final MoveTarget target;
    private final boolean disabled;

    public InBattleMove(String id, int pp, int maxpp, MoveTarget target, boolean disabled) {
        this.id = id;
        this.pp = pp;
        this.maxpp = maxpp;
        this.target = target;
        this.disabled = disabled;
    }

    public String getId() {
        return id;
    }

    public int getPp() {
        return pp;
    }

    public MoveTarget getTarget() {
        return target;
    }

    public boolean mustBeUsed() {
        return maxpp <= 0;
    }

    public boolean canBeUsed() {
        return mustBeUsed() || (pp > 0 && !disabled);
    }
}
