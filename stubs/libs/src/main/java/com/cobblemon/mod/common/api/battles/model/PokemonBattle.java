// Stand-in for Cobblemon's PokemonBattle, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A battle between two sides. */
public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleSide side1;
    private final BattleSide side2;

    public PokemonBattle(BattleSide side1, BattleSide side2) {
        this.side1 = side1;
        this.side2 = side2;
        side1.setBattle(this);
        side2.setBattle(this);
    }

    public UUID getBattleId() {
        return battleId;
    }

    public BattleSide getSide1() {
        return side1;
    }

    public BattleSide getSide2() {
        return side2;
    }

    public Iterable<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(Arrays.asList(side1.getActors()));
        actors.addAll(Arrays.asList(side2.getActors()));
        return actors;
    }

    /** Player versus wild: a player on one side, only wild actors on the other. */
    public boolean isPvW() {
        return (has(side1, ActorType.PLAYER) && only(side2, ActorType.WILD))
            || (has(side2, ActorType.PLAYER) && only(side1, ActorType.WILD));
    }

    private static boolean has(BattleSide side, ActorType type) {
        return Arrays.stream(side.getActors()).anyMatch(actor -> actor.getType() == type);
    }

    private static boolean only(BattleSide side, ActorType type) {
        return Arrays.stream(side.getActors()).allMatch(actor -> actor.getType() == type);
    }
}
