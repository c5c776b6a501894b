// Stand-in for Cobblemon's ActiveBattlePokemon, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** A slot on the field held by one actor, with the Pokémon in it. */
public class ActiveBattlePokemon implements Targetable {
    private final BattleActor actor;
    @Nullable private final BattlePokemon battlePokemon;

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

    @Override
    public BattleSide getSide() {
        return actor.getSide();
    }

    /** Empty, or its Pokémon has fainted. */
    public boolean isGone() {
        return battlePokemon == null || battlePokemon.getHealth() <= 0;
    }

    @Override
    public boolean hasPokemon() {
        return battlePokemon != null;
    }

    /** The actor's Showdown id and the slot's letter, e.g. "p2a"; only the actor's id for a slot not on the field. */
    @Override
    public String getPNX() {
        int slot = actor.getActivePokemon().indexOf(this);
        return slot < 0 ? actor.getShowdownId() : actor.getShowdownId() + (char) ('a' + slot);
    }

    @Override
    public List<ActiveBattlePokemon> getAllActivePokemon() {
        PokemonBattle battle = actor.getBattle();
        List<ActiveBattlePokemon> all = new ArrayList<>();
        if (battle != null) {
            all.addAll(battle.getSide1().getActivePokemon());
            all.addAll(battle.getSide2().getActivePokemon());
        }
        return all;
    }
}
