/*
 * Wraps an AI battle actor's decision making. On each choose call it builds a WildAIContext
 * snapshot, asks WildBattleAIRegistry for an AI and delegates to it, and uses the fallback given
 * at construction when the registry returns null. A failure goes first to the fallback and then to
 * a pass action. The latest non-null resolved AI is cached under stateLock so that onHealthChange
 * can forward packets to it as well as to the fallback. The cache is refreshed on every turn.
 */
package com.github.ralvivel.wildbattleapi.impl;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.github.ralvivel.wildbattleapi.api.WildAIContext;
import com.github.ralvivel.wildbattleapi.api.WildBattleAIRegistry;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WildDelegatingBattleAI implements BattleAI {
    private static final Logger LOGGER = LoggerFactory.getLogger("wild_battle_api");

    private final AIBattleActor actor;
    private final BattleAI fallbackAI;
    /**
     * Guards updates to cachedResolvedAI in selectActiveAI; onHealthChange only reads that field,
     * without taking the lock.
     */
    private final Object stateLock = new Object();

    @Nullable
    private BattleAI cachedResolvedAI;
    private volatile boolean loggedFallbackOnce = false;

    public WildDelegatingBattleAI(AIBattleActor actor, BattleAI fallbackAI) {
        this.actor = actor;
        this.fallbackAI = fallbackAI;
    }

    @Override
    public ShowdownActionResponse choose(
            ActiveBattlePokemon activeBattlePokemon,
            PokemonBattle battle,
            BattleSide side,
            @Nullable ShowdownMoveset moveset,
            boolean forceSwitch) {

        // List.copyOf takes a snapshot of the team for this turn, so providers see a list that
        // later roster changes cannot alter.
        WildAIContext context = new WildAIContext(
                actor,
                List.copyOf(actor.getPokemonList()),
                battle,
                activeBattlePokemon,
                side,
                moveset,
                forceSwitch);
        // It is preset to the fallback, so the error log still names a class if selectActiveAI
        // throws before the assignment, for example inside the registry.
        BattleAI selected = fallbackAI;

        // If the resolved AI fails, retry with the fallback AI; if that fails too, pass the turn
        try {
            selected = selectActiveAI(context);
            return selected.choose(activeBattlePokemon, battle, side, moveset, forceSwitch);
        } catch (Throwable t) {
            LOGGER.error("[wild_battle_api] Resolved wild AI {} crashed in battle {} for actor {}; using fallback",
                    selected.getClass().getName(),
                    battle.getBattleId(),
                    actor.getUuid(),
                    t);
            try {
                return fallbackAI.choose(activeBattlePokemon, battle, side, moveset, forceSwitch);
            } catch (Throwable fallbackThrowable) {
                LOGGER.error("[wild_battle_api] Fallback AI also failed in battle {} for actor {}",
                        battle.getBattleId(),
                        actor.getUuid(),
                        fallbackThrowable);
                // The last resort is a pass action, which keeps a response going to the battle
                // instead of an exception.
                return PassActionResponse.INSTANCE;
            }
        }
    }

    @Override
    public void onHealthChange(BattleHealthChangePacket packet) {
        try {
            // The fallback always receives health changes first, so its state stays current for
            // any turn that ends up using it.
            fallbackAI.onHealthChange(packet);
        } catch (Throwable t) {
            LOGGER.debug("[wild_battle_api] Fallback AI health handler threw", t);
        }

        BattleAI resolved = cachedResolvedAI;
        // The same-instance check stops a packet from reaching the fallback twice when the
        // registry handed back the fallback itself.
        if (resolved != null && resolved != fallbackAI) {
            try {
                resolved.onHealthChange(packet);
            } catch (Throwable t) {
                LOGGER.debug("[wild_battle_api] Resolved AI health handler threw", t);
            }
        }
    }

    private BattleAI selectActiveAI(WildAIContext context) {
        // This runs on every turn, so a provider can start or stop claiming the context partway
        // through a battle.
        BattleAI resolved = WildBattleAIRegistry.resolve(context);
        if (resolved == null) {
            // Log the fallback only once per instance to avoid spamming every turn
            if (!loggedFallbackOnce) {
                loggedFallbackOnce = true;
                LOGGER.debug("[wild_battle_api] Using fallback AI {} for actor {} in battle {} (no provider claimed context)",
                        fallbackAI.getClass().getName(),
                        actor.getUuid(),
                        context.getBattle() != null ? context.getBattle().getBattleId() : "unknown");
            }
            return fallbackAI;
        }

        synchronized (stateLock) {
            if (cachedResolvedAI == null) {
                cachedResolvedAI = resolved;
                LOGGER.debug("[wild_battle_api] Resolved AI {} for actor {} in battle {}",
                    resolved.getClass().getName(),
                    actor.getUuid(),
                    context.getBattle() != null ? context.getBattle().getBattleId() : "unknown");
            } else if (cachedResolvedAI != resolved) {
                String previousClassName = cachedResolvedAI.getClass().getName();
                cachedResolvedAI = resolved;
                if (!previousClassName.equals(resolved.getClass().getName())) {
                    LOGGER.debug("[wild_battle_api] Switched resolved AI to {} for actor {} in battle {}",
                            resolved.getClass().getName(),
                            actor.getUuid(),
                            context.getBattle() != null ? context.getBattle().getBattleId() : "unknown");
                } else {
                    LOGGER.debug("[wild_battle_api] Refreshed resolved AI {} for actor {} in battle {}",
                            resolved.getClass().getName(),
                            actor.getUuid(),
                            context.getBattle() != null ? context.getBattle().getBattleId() : "unknown");
                }
            }
        }

        // The fresh result is returned even when it replaced the cache, so the current turn always
        // uses the registry's latest answer.
        return resolved;
    }
}
