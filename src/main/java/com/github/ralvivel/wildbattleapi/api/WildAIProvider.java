package com.github.ralvivel.wildbattleapi.api;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;

import org.jetbrains.annotations.Nullable;

/**
 * Returning {@code null} passes to the next lower-priority provider. The first non-null result wins.
 */
@FunctionalInterface
public interface WildAIProvider {
    /**
     * The registry catches anything thrown here, logs it, and treats it as null.
     */
    @Nullable
    BattleAI provide(WildAIContext context);
}
