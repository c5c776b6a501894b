// Stand-in for Cobblemon's BattleSide, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.interpreter.BattleContextManager;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.ArrayList;
import java.util.List;

/** The actors fighting together on one side of a battle, with the contexts on the side (screens, hazards, tailwind…). */
public class BattleSide {
    private final BattleActor[] actors;
    private final BattleContextManager contextManager = new BattleContextManager();
    private PokemonBattle battle;

    public BattleSide(BattleActor... actors) {
        this.actors = actors;
        for (BattleActor actor : actors) {
            actor.setSide(this);
        }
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

    public BattleSide getOppositeSide() {
        return battle.getSide1() == this ? battle.getSide2() : battle.getSide1();
    }

    /** The slots on the field of every actor of the side. */
    public List<ActiveBattlePokemon> getActivePokemon() {
        List<ActiveBattlePokemon> active = new ArrayList<>();
        for (BattleActor actor : actors) {
            active.addAll(actor.getActivePokemon());
        }
        return active;
    }

    public BattleContextManager getContextManager() {
        return contextManager;
    }
}
