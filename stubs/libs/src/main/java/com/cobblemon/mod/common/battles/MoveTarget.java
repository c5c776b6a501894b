// Stand-in for Cobblemon's MoveTarget, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * The Showdown target kinds of moves. Those where the user picks a target give the slots it may pick; the others
 * (spread moves, self, sides, random) give no list. Every active slot counts as adjacent (singles and doubles).
 */
public enum MoveTarget {
    normal(Pick.OTHERS),
    any(Pick.OTHERS),
    adjacentFoe(Pick.FOES),
    adjacentAlly(Pick.ALLIES),
    adjacentAllyOrSelf(Pick.ALLIES_OR_SELF),
    self(null),
    allAdjacent(null),
    allAdjacentFoes(null),
    all(null),
    allies(null),
    allySide(null),
    allyTeam(null),
    foeSide(null),
    randomNormal(null),
    scripted(null);

    private enum Pick { OTHERS, FOES, ALLIES, ALLIES_OR_SELF }

    private final Function1<Targetable, List<Targetable>> targetList;

    MoveTarget(Pick pick) {
        this.targetList = user -> {
            if (pick == null) {
                return null;
            }
            List<Targetable> targets = new ArrayList<>();
            for (Targetable slot : user.getAllActivePokemon()) {
                boolean isSelf = slot == user;
                boolean allied = slot.isAllied(user);
                boolean fits = switch (pick) {
                    case OTHERS -> !isSelf;
                    case FOES -> !allied;
                    case ALLIES -> allied && !isSelf;
                    case ALLIES_OR_SELF -> allied;
                };
                if (fits && slot.hasPokemon()) {
                    targets.add(slot);
                }
            }
            return targets;
        };
    }

    /** The slots a user may aim the move at, or null when the move takes no chosen target. */
    public Function1<Targetable, List<Targetable>> getTargetList() {
        return targetList;
    }
}
