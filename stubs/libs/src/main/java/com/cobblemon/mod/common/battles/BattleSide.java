// Stand-in for Cobblemon's BattleSide, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

/** The actors fighting together on one side of a battle. */
public class BattleSide {
    private final BattleActor[] actors;
    private PokemonBattle battle;

    public BattleSide(BattleActor... actors) {
        this.actors = actors;
    }

    public BattleActor[] getActors() {
        return actors;
    }

    public PokemonBattle getBattle() {
        return battle;
    }

    public void setBattle(PokemonBattle battle) {
        this.battle = battle;
    }

}
