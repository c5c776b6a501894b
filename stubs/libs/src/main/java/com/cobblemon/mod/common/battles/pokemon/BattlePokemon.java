// Stand-in for Cobblemon's BattlePokemon, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.api.battles.interpreter.BattleContextManager;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A Pokémon as it stands in a battle, with the contexts on it (status, volatiles, stat boosts and drops, one context
 * per stage).
 */
public class BattlePokemon {
    private final Pokemon effectedPokemon;
    private final BattleContextManager contextManager = new BattleContextManager();
    private BattleActor actor;

    public BattlePokemon(Pokemon effectedPokemon) {
        this.effectedPokemon = effectedPokemon;
    }

    public Pokemon getEffectedPokemon() {
        return effectedPokemon;
    }

    public UUID getUuid() {
        return effectedPokemon.getUuid();
    }

    public int getHealth() {
        return effectedPokemon.getCurrentHealth();
    }

    @Nullable
    public PokemonEntity getEntity() {
        return effectedPokemon.getEntity();
    }

    public BattleContextManager getContextManager() {
        return contextManager;
    }

    /** The actor that brought it; set when the actor is made. */
    public BattleActor getActor() {
        return actor;
    }

    public void setActor(BattleActor actor) {
        this.actor = actor;
    }
}
