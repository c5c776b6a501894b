// Stand-in for Cobblemon's ActiveBattlePokemon, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import org.jetbrains.annotations.Nullable;

/** A slot on the field held by one actor, with the Pokémon in it. */
public class ActiveBattlePokemon {
    private final BattleActor actor;
    @Nullable private BattlePokemon battlePokemon;

    public ActiveBattlePokemon(BattleActor actor, @Nullable BattlePokemon battlePokemon) {
        this.actor = actor;
        this.battlePokemon = battlePokemon;
    }

    public BattleActor getActor() {
        return actor;
    }

    @Nullable
    public BattlePokemon getBattlePokemon() {
        return battlePokemon;
    }
}
