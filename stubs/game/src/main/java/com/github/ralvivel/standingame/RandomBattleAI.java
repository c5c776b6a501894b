// Stand-in for Cobblemon's RandomBattleAI (a wild Pokémon's own AI), for running the mod outside the game.
package com.github.ralvivel.standingame;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.Targetable;

import java.util.List;
import java.util.Random;

/** Uses a random usable move on a random target it may pick (struggle when none is usable); passes when it must switch. */
final class RandomBattleAI implements BattleAI {
    private final Random random = new Random();

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon activeBattlePokemon, PokemonBattle battle, BattleSide aiSide,
                                         ShowdownMoveset moveset, boolean forceSwitch) {
        // Cobblemon's RandomBattleAI switches to a random Pokémon it can send out when forced to
        // switch; this stub always passes.
        if (forceSwitch || moveset == null) {
            return PassActionResponse.INSTANCE;
        }
        List<InBattleMove> usable = moveset.getMoves().stream().filter(InBattleMove::canBeUsed).toList();
        if (usable.isEmpty()) {
            return new MoveActionResponse("struggle", null, null);
        }
        InBattleMove move = usable.get(random.nextInt(usable.size()));
        List<Targetable> targets = move.getTarget().getTargetList().invoke(activeBattlePokemon);
        String target = targets == null || targets.isEmpty() ? null : targets.get(random.nextInt(targets.size())).getPNX();
        return new MoveActionResponse(move.getId(), target, null);
    }
}
