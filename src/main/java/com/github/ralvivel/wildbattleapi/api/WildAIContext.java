/*
 * Holds what a WildAIProvider may inspect at one decision point. That is the acting actor, its
 * pokemon list and the battle, plus an optional active pokemon, side and moveset, and whether a
 * switch is forced. All fields are final and set once in the constructor.
 */
package com.github.ralvivel.wildbattleapi.api;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Snapshot of the current decision point passed to every {@link WildAIProvider}. */
public class WildAIContext {
    private final AIBattleActor actor;
    /**
     * Stored as given and returned as is by getPokemonList; this class makes no copy of the list.
     */
    private final List<BattlePokemon> pokemonList;
    private final PokemonBattle battle;
    @Nullable private final ActiveBattlePokemon activeBattlePokemon;
    @Nullable private final BattleSide aiSide;
    @Nullable private final ShowdownMoveset moveset;
    private final boolean forceSwitch;

    public WildAIContext(
        AIBattleActor actor,
        List<BattlePokemon> pokemonList,
        PokemonBattle battle) {
        // Short form for callers with no per-decision detail: active pokemon, side and moveset
        // become null and forceSwitch becomes false.
        this(actor, pokemonList, battle, null, null, null, false);
    }

    public WildAIContext(
        AIBattleActor actor,
        List<BattlePokemon> pokemonList,
        PokemonBattle battle,
        @Nullable ActiveBattlePokemon activeBattlePokemon,
        @Nullable BattleSide aiSide,
        @Nullable ShowdownMoveset moveset,
        boolean forceSwitch) {
        this.actor = actor;
        this.pokemonList = pokemonList;
        this.battle = battle;
        this.activeBattlePokemon = activeBattlePokemon;
        this.aiSide = aiSide;
        this.moveset = moveset;
        this.forceSwitch = forceSwitch;
    }

    public AIBattleActor getActor() {
        return actor;
    }

    public List<BattlePokemon> getPokemonList() {
        return pokemonList;
    }

    /**
     * Can be null in practice: both the registry's error logging and the Battle Tower provider
     * check for it.
     */
    public PokemonBattle getBattle() {
        return battle;
    }

    @Nullable
    public ActiveBattlePokemon getActiveBattlePokemon() {
        return activeBattlePokemon;
    }

    @Nullable
    public BattleSide getAiSide() {
        return aiSide;
    }

    @Nullable
    public ShowdownMoveset getMoveset() {
        return moveset;
    }

    public boolean isForceSwitch() {
        return forceSwitch;
    }
}
