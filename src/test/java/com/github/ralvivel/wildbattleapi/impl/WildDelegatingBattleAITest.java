/*
 * Tests the AI the mod puts in front of a wild actor's own AI. On each choice it asks the provider
 * registry for an AI, and it falls back to the AI passed in when no provider claims the turn or
 * the chosen AI throws. If both throw, the answer is a pass. Each test registers one provider
 * under a fixed id at priority 5000, and the provider is unregistered after every test. Distinct
 * answer objects let assertSame show which AI answered.
 */
package com.github.ralvivel.wildbattleapi.impl;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.github.ralvivel.wildbattleapi.api.WildBattleAPI;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The AI the mod wraps around a wild actor's own AI. Test providers sit above the mod's built-in
 * ones, which may be registered in the same JVM.
 */
class WildDelegatingBattleAITest {
    /**
     * The registry is static, so this id is unregistered after each test to stop one test's
     * provider from reaching the next.
     */
    private static final String ID = "wbtest:delegate";

    private final ShowdownActionResponse providerAnswer = response("move 1");
    private final ShowdownActionResponse originalAnswer = response("move 2");
    private final BattleAI originalAI = (active, battle, side, moveset, forceSwitch) -> originalAnswer;
    private final BattleAI crashingAI = (active, battle, side, moveset, forceSwitch) -> {
        throw new IllegalStateException("AI failure");
    };

    /**
     * The anonymous subclass reports the actor as WILD; originalAI is the actor's own AI.
     */
    private final AIBattleActor wild = new AIBattleActor(UUID.randomUUID(), List.of(new BattlePokemon(
        new Pokemon(new Species("pikachu", ElementalTypes.ELECTRIC, null, Map.of(), 60), 5))), originalAI) {
        @Override
        public ActorType getType() {
            return ActorType.WILD;
        }
    };
    private final BattleSide wildSide = new BattleSide(wild);
    private final PokemonBattle battle = new PokemonBattle(new BattleSide(), wildSide);
    /**
     * The active slot holds the actor's only Pokémon.
     */
    private final ActiveBattlePokemon active = new ActiveBattlePokemon(wild, wild.getPokemonList().getFirst());

    private static ShowdownActionResponse response(String text) {
        return new ShowdownActionResponse() {
            @Override
            public String toShowdownString() {
                return text;
            }
        };
    }

    private ShowdownActionResponse choose(BattleAI fallback) {
        // Each call builds a fresh wrapper around the same actor, with fallback as the AI to use
        // when the provider's fails, a null moveset and no forced switch.
        return new WildDelegatingBattleAI(wild, fallback).choose(active, battle, wildSide, null, false);
    }

    @AfterEach
    void unregister() {
        WildBattleAPI.unregisterProvider(ID);
    }

    @Test
    void usesTheRegistrysAI() {
        // The provider returns an AI only when the context carries this test's actor, battle and
        // active slot, so getting providerAnswer back also proves the wrapper passes those objects
        // through.
        WildBattleAPI.registerProvider(ID, 5000, ctx ->
            ctx.getActor() == wild && ctx.getBattle() == battle && ctx.getActiveBattlePokemon() == active
                ? (a, b, s, m, f) -> providerAnswer
                : null);

        assertSame(providerAnswer, choose(originalAI));
    }

    @Test
    void fallsBackToTheOriginalAIWhenNoProviderClaimsTheTurn() {
        // The mod's built-in default provider claims every turn unless switched off in the config.
        WildBattleAPIConfig config = WildBattleAPIConfigManager.get();
        // The flag is saved and put back in finally, because the config is static and shared with
        // the other tests.
        boolean defaultAI = config.enableDefaultSmartWildAI;
        config.enableDefaultSmartWildAI = false;
        try {
            // A provider that returns null declines the turn.
            WildBattleAPI.registerProvider(ID, 5000, ctx -> null);
            assertSame(originalAnswer, choose(originalAI));
        } finally {
            config.enableDefaultSmartWildAI = defaultAI;
        }
    }

    @Test
    void fallsBackWhenTheChosenAIThrowsAndPassesWhenBothDo() {
        WildBattleAPI.registerProvider(ID, 5000, ctx -> crashingAI);

        // The provider's AI throws, so the fallback AI answers instead.
        assertSame(originalAnswer, choose(originalAI));
        // Here the fallback throws too, so the wrapper answers with a pass.
        assertSame(PassActionResponse.INSTANCE, choose(crashingAI));
    }
}
