/*
 * Exercises the provider registry through the public API. It covers ordering by priority with ties
 * broken by registration order, skipping providers that throw or return null, trimming and
 * validating ids, and ids derived from the provider's class. Each test registers under ids listed
 * in IDS so the after-each hook can remove them. Removing an id that is absent returns false, and
 * that result is ignored there.
 */
package com.github.ralvivel.wildbattleapi.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The provider registry as other mods use it. Test providers sit above the mod's built-in ones
 * (highest 300), which may be registered in the same JVM, and are unregistered after each test.
 */
class WildBattleAPITest {
    /**
     * Must list every id a test registers, except the class-derived id, which its own test
     * removes.
     */
    private static final List<String> IDS = List.of("wbtest:low", "wbtest:first", "wbtest:second", "wbtest:throws");
    /**
     * A context with null and empty parts. The test providers ignore their argument, so it only
     * has to exist.
     */
    private static final WildAIContext CONTEXT = new WildAIContext(null, List.of(), null);

    private final BattleAI lowAI = new TestAI();
    private final BattleAI firstAI = new TestAI();
    private final BattleAI secondAI = new TestAI();

    /** A class rather than a lambda: each instance must be distinct. */
    private static final class TestAI implements BattleAI {
        @Override
        public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle, BattleSide side,
                                             ShowdownMoveset moveset, boolean forceSwitch) {
            return PassActionResponse.INSTANCE;
        }
    }

    @AfterEach
    void unregisterTestProviders() {
        // Runs after every test, pass or fail, so a leftover provider cannot outrank the next
        // test's providers.
        IDS.forEach(WildBattleAPI::unregisterProvider);
    }

    @Test
    void highestPriorityFirstThenRegistrationOrder() {
        // first and second share priority 2000, and first was registered earlier, so resolve
        // returns firstAI. low, at 1000, loses to both.
        WildBattleAPI.registerProvider("wbtest:low", 1000, ctx -> lowAI);
        WildBattleAPI.registerProvider("wbtest:first", 2000, ctx -> firstAI);
        WildBattleAPI.registerProvider("wbtest:second", 2000, ctx -> secondAI);

        assertSame(firstAI, WildBattleAIRegistry.resolve(CONTEXT));
        assertSame(secondAI, WildBattleAIRegistry.resolveById("wbtest:second", CONTEXT));

        // Removing first returns true once. After that, second is the top provider, and a repeated
        // removal returns false.
        assertTrue(WildBattleAPI.unregisterProvider("wbtest:first"));
        assertFalse(WildBattleAPI.isProviderRegistered("wbtest:first"));
        assertSame(secondAI, WildBattleAIRegistry.resolve(CONTEXT));
        assertFalse(WildBattleAPI.unregisterProvider("wbtest:first"));
        assertNull(WildBattleAIRegistry.resolveById("wbtest:first", CONTEXT));
    }

    @Test
    void providerThatThrowsOrPassesIsSkipped() {
        // The highest provider throws and the next returns null. resolve skips both to reach
        // lowAI, and resolveById for the throwing one yields null rather than passing the
        // exception on.
        WildBattleAPI.registerProvider("wbtest:throws", 3000, ctx -> {
            throw new IllegalStateException("provider failure");
        });
        WildBattleAPI.registerProvider("wbtest:first", 2000, ctx -> null);
        WildBattleAPI.registerProvider("wbtest:low", 1000, ctx -> lowAI);

        assertSame(lowAI, WildBattleAIRegistry.resolve(CONTEXT));
        assertNull(WildBattleAIRegistry.resolveById("wbtest:throws", CONTEXT));
    }

    @Test
    void idsAreTrimmedAndBadOrDuplicateIdsRefused() {
        // Surrounding spaces are trimmed at registration and again on lookup, as the next two
        // lines show.
        WildBattleAPI.registerProvider("  wbtest:first ", 2000, ctx -> firstAI);
        assertTrue(WildBattleAPI.isProviderRegistered("wbtest:first"));
        assertSame(firstAI, WildBattleAIRegistry.resolveById(" wbtest:first", CONTEXT));

        // The same id after trimming gives IllegalStateException, while a blank id or one with
        // upper case and a space gives IllegalArgumentException. The first registration stays in
        // place throughout.
        assertThrows(IllegalStateException.class, () -> WildBattleAPI.registerProvider("wbtest:first", ctx -> secondAI));
        assertThrows(IllegalArgumentException.class, () -> WildBattleAPI.registerProvider("  ", ctx -> secondAI));
        assertThrows(IllegalArgumentException.class, () -> WildBattleAPI.registerProvider("WBTest:Upper Case", ctx -> secondAI));
        assertSame(firstAI, WildBattleAIRegistry.resolveById("wbtest:first", CONTEXT));
    }

    @Test
    void providerWithoutIdIsKeyedByItsClassName() {
        // Priority 4000 puts it first in getRegisteredProviders, above every other test provider
        // and the built-in ones (highest 300), so getFirst picks it. The generated id is lower
        // case and contains the test class's name.
        WildBattleAPI.registerProvider(4000, ctx -> lowAI);
        String id = WildBattleAIRegistry.getRegisteredProviders().getFirst().id();
        assertTrue(id.contains("wildbattleapi.api.wildbattleapitest"), id);
        assertSame(lowAI, WildBattleAIRegistry.resolveById(id, CONTEXT));
        assertTrue(WildBattleAPI.unregisterProvider(id));
    }
}
