// Stand-in for Cobblemon's BattleAI interface, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.battles.model.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;

import org.jetbrains.annotations.Nullable;

/** Picks the response of one active Pokémon to a choice request. */
public interface BattleAI {
    ShowdownActionResponse choose(ActiveBattlePokemon activeBattlePokemon, PokemonBattle battle, BattleSide aiSide,
                                  @Nullable ShowdownMoveset moveset, boolean forceSwitch);

    default void onHealthChange(BattleHealthChangePacket packet) {
    }
}
