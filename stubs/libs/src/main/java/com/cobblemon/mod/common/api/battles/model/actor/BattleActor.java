// Stand-in for Cobblemon's BattleActor, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One party of a battle: a player, an NPC or a wild Pokémon, with the Pokémon it brings, its slots on the field, the
 * battle's current request to it and its answers.
 */
public abstract class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;
    private final List<ActiveBattlePokemon> activePokemon = new ArrayList<>();
    private BattleSide side;
    private String showdownId = "";
    @Nullable private ShowdownActionRequest request;
    private List<ShowdownActionResponse> responses = List.of();

    protected BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = pokemonList;
        pokemonList.forEach(pokemon -> pokemon.setActor(this));
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<BattlePokemon> getPokemonList() {
        return pokemonList;
    }

    public abstract ActorType getType();

    public BattleSide getSide() {
        return side;
    }

    public void setSide(BattleSide side) {
        this.side = side;
    }

    @Nullable
    public PokemonBattle getBattle() {
        return side != null ? side.getBattle() : null;
    }

    /** Its id in the battle, "p1" … "p4"; given by the battle. */
    public String getShowdownId() {
        return showdownId;
    }

    public void setShowdownId(String showdownId) {
        this.showdownId = showdownId;
    }

    /** Its slots on the field, in position order (a, b, …). */
    public List<ActiveBattlePokemon> getActivePokemon() {
        return activePokemon;
    }

    @Nullable
    public ShowdownActionRequest getRequest() {
        return request;
    }

    public void setRequest(@Nullable ShowdownActionRequest request) {
        this.request = request;
    }

    /** Its answers to the last request, one per active slot. */
    public List<ShowdownActionResponse> getResponses() {
        return responses;
    }

    public void setActionResponses(List<ShowdownActionResponse> responses) {
        this.responses = List.copyOf(responses);
    }
}
