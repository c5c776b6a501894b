// Stand-in for Cobblemon's AIBattleActor, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

/** An actor whose choices are made by a {@link BattleAI}. */
public abstract class AIBattleActor extends BattleActor {
    private final BattleAI battleAI;

    protected AIBattleActor(UUID uuid, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(uuid, pokemonList);
        this.battleAI = battleAI;
    }

    public BattleAI getBattleAI() {
        return battleAI;
    }

    /**
     * Called when the battle asks this actor for its choices; answered by the battle AI once the stand-in battle
     * sends requests. The mod's mixin hooks its head.
     */
    public void onChoiceRequested() {
    }
}
