// Stand-in for Cobblemon's BattleStartedPreEvent, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

/** A battle about to start. */
public class BattleStartedPreEvent {
    /**
     * Cannot be cancelled here, unlike Cobblemon's event.
     */
    private final PokemonBattle battle;

    public BattleStartedPreEvent(PokemonBattle battle) {
        this.battle = battle;
    }

    public PokemonBattle getBattle() {
        return battle;
    }
}
