// Stand-in for Cobblemon's PokemonBattleActor, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

/** A wild Pokémon fighting for itself, its moves chosen by a battle AI. */
public class PokemonBattleActor extends AIBattleActor {
    public PokemonBattleActor(UUID uuid, BattlePokemon pokemon, BattleAI battleAI) {
        super(uuid, List.of(pokemon), battleAI);
    }

    @Override
    public ActorType getType() {
        return ActorType.WILD;
    }
}
