// Stand-in for Cobblemon's CobblemonEvents, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.battles.BattleStartedPreEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;

public final class CobblemonEvents {
    /** Emitted by {@link com.cobblemon.mod.common.battles.BattleRegistry#startBattle} before a battle starts. */
    public static final EventObservable<BattleStartedPreEvent> BATTLE_STARTED_PRE = new EventObservable<>();

    private CobblemonEvents() {
    }
}
