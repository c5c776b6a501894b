// Stand-in for Cobblemon's PlayerBattleActor, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

/** A player (by the player's UUID) and the team they brought. */
public class PlayerBattleActor extends BattleActor {
    public PlayerBattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        super(uuid, pokemonList);
    }

    @Override
    public ActorType getType() {
        return ActorType.PLAYER;
    }
}
