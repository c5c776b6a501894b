package com.github.ralvivel.wildbattleapi.access;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;

/**
 * Bridge to {@code AIBattleActor.battleAI}. Used for installing {@link
 * com.github.ralvivel.wildbattleapi.impl.WildDelegatingBattleAI}.
 */
public interface AIBattleActorBridge {
    /**
     * installDelegatingAI skips any AIBattleActor that does not implement this interface.
     */
    BattleAI wildbattleapi$getBattleAI();

    void wildbattleapi$setBattleAI(BattleAI ai);
}
