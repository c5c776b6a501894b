// Stand-in for Cobblemon's BattleRegistry, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedPreEvent;

/** Starts battles. */
public final class BattleRegistry {
    private BattleRegistry() {
    }

    /** Makes the battle and tells {@link CobblemonEvents#BATTLE_STARTED_PRE}'s subscribers before it starts. */
    public static PokemonBattle startBattle(BattleSide side1, BattleSide side2) {
        PokemonBattle battle = new PokemonBattle(side1, side2);
        CobblemonEvents.BATTLE_STARTED_PRE.emit(new BattleStartedPreEvent(battle));
        return battle;
    }
}
