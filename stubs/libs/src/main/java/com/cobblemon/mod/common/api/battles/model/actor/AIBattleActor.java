// Stand-in for Cobblemon's AIBattleActor, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** An actor whose choices are made by a {@link BattleAI}. */
public abstract class AIBattleActor extends BattleActor {
    private final BattleAI battleAI;

    protected AIBattleActor(UUID uuid, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(uuid, pokemonList);
        this.battleAI = battleAI;
    }

    public BattleAI getBattleAI() {
        return battleAI;
    }

    /**
     * Called when the battle asks this actor for its choices: the battle AI chooses for each active slot, with that
     * slot's moves and forced switch from the current request, and the answers become the actor's responses. The
     * mod's mixin hooks its head.
     */
    public void onChoiceRequested() {
        ShowdownActionRequest request = getRequest();
        if (request == null) {
            return;
        }
        List<ShowdownActionResponse> responses = new ArrayList<>();
        List<ActiveBattlePokemon> active = getActivePokemon();
        for (int slot = 0; slot < active.size(); slot++) {
            List<ShowdownMoveset> movesets = request.getActive();
            ShowdownMoveset moveset = movesets != null && slot < movesets.size() ? movesets.get(slot) : null;
            boolean forceSwitch = slot < request.getForceSwitch().size() && request.getForceSwitch().get(slot);
            responses.add(battleAI.choose(active.get(slot), getBattle(), getSide(), moveset, forceSwitch));
        }
        setActionResponses(responses);
    }
}
