/*
 * Works out whether the battle behind a wild AI context is a special encounter (a battle tower
 * boss or an outbreak spawn) and turns the answers into string tags. The battle tower check goes
 * through the battle id, while the outbreak check first finds a Pokémon and a server level from
 * the context. The outbreak addon's OutbreakState is then found by reflection, once, on first use.
 * Its `get(level)` and `isPokemonFromOutbreak(UUID)` methods are cached in volatile fields. Any
 * missing piece or failure along the way answers false rather than throwing.
 */
package com.github.ralvivel.wildbattleapi.integration;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;
import com.github.ralvivel.wildbattleapi.api.WildAIContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * Optional integration helpers for Cobblemon addons that create special wild encounters.
 *
 * <p>The API stays lightweight and only consults optional addons when they are present at runtime.
 * Currently this supports OutbreakState membership checks from the Outbreaks addon.</p>
 */
public final class WildBattleSpecialEncounterHooks {
    /**
     * Looked up by name at runtime, so this class needs the addon neither to compile nor to load.
     */
    private static final String OUTBREAK_STATE_CLASS = "cobblemon.outbreaks.outbreak.OutbreakState";
    /**
     * Held only by tryResolveOutbreakHooks, so concurrent first callers run the reflective lookup
     * once between them.
     */
    private static final Object OUTBREAK_LOOKUP_LOCK = new Object();

    /**
     * Set once the lookup has run, so a missing addon is probed only once and later calls return at
     * once without retrying.
     */
    private static volatile boolean outbreakLookupAttempted;
    /**
     * Static `get(level)` method of OutbreakState, or null when the class or method could not be
     * found.
     */
    @Nullable
    private static volatile Method outbreakStateGetterMethod;
    /**
     * Instance `isPokemonFromOutbreak(UUID)` method; it can stay null even when the getter
     * resolved, so callers check both fields.
     */
    @Nullable
    private static volatile Method outbreakMembershipMethod;

    private WildBattleSpecialEncounterHooks() {
    }

    public static boolean isBattleTowerBossEncounter(@Nullable WildAIContext context) {
        if (context == null || context.getBattle() == null) {
            return false;
        }
        // Only the battle id is passed on; the decision is made by WildBattleAPIMod.
        return WildBattleAPIMod.isBattleTowerBossEncounter(context.getBattle().getBattleId());
    }

    public static boolean isOutbreakEncounter(@Nullable WildAIContext context) {
        if (context == null) {
            return false;
        }

        // The outbreak check needs a Pokémon UUID, a server level and both reflected methods; the
        // first missing one ends the check with false.
        Pokemon pokemon = resolvePrimaryPokemon(context);
        UUID pokemonUuid = pokemon != null ? pokemon.getUuid() : null;
        if (pokemonUuid == null) {
            return false;
        }

        class_3218 level = resolveServerLevel(context);
        if (level == null) {
            return false;
        }

        tryResolveOutbreakHooks();
        if (outbreakStateGetterMethod == null || outbreakMembershipMethod == null) {
            return false;
        }

        try {
            // The getter is static, hence the null receiver; its result is the state object the
            // membership method is then called on.
            Object state = outbreakStateGetterMethod.invoke(null, level);
            Object result = outbreakMembershipMethod.invoke(state, pokemonUuid);
            // A null or non-Boolean result counts as false.
            return result instanceof Boolean bool && bool;
        } catch (Throwable throwable) {
            // Exceptions thrown inside the addon arrive here wrapped by reflection; they are
            // logged at debug level only and treated as not an outbreak.
            WildBattleAPIMod.LOGGER.debug("[{}] Outbreak membership check failed", WildBattleAPIMod.MOD_ID, throwable);
            return false;
        }
    }

    public static String describeOutbreakHookStatus() {
        // Forces the lazy lookup, so asking for the status also links the hooks.
        tryResolveOutbreakHooks();
        return outbreakStateGetterMethod != null && outbreakMembershipMethod != null
                ? "OutbreakState"
                : "not detected";
    }

    public static List<String> collectEncounterTags(@Nullable WildAIContext context) {
        List<String> tags = new ArrayList<>();
        if (isBattleTowerBossEncounter(context)) {
            tags.add("battle_tower_boss");
            tags.add("boss");
        }
        if (isOutbreakEncounter(context)) {
            tags.add("outbreak");
        }
        // A boss battle whose Pokémon also belongs to an outbreak yields [battle_tower_boss, boss,
        // outbreak]; List.copyOf makes the returned list unmodifiable.
        return List.copyOf(tags);
    }

    @Nullable
    public static Pokemon resolvePrimaryPokemon(@Nullable WildAIContext context) {
        if (context == null) {
            return null;
        }
        // Prefers the Pokémon behind the active battle slot, then falls back to the first entry of
        // the context's Pokémon list only.
        ActiveBattlePokemon activeBattlePokemon = context.getActiveBattlePokemon();
        if (activeBattlePokemon != null && activeBattlePokemon.getBattlePokemon() != null) {
            Pokemon effectedPokemon = activeBattlePokemon.getBattlePokemon().getEffectedPokemon();
            if (effectedPokemon != null) {
                return effectedPokemon;
            }
        }
        if (context.getPokemonList() != null && !context.getPokemonList().isEmpty()) {
            BattlePokemon firstPokemon = context.getPokemonList().getFirst();
            if (firstPokemon != null && firstPokemon.getEffectedPokemon() != null) {
                return firstPokemon.getEffectedPokemon();
            }
        }
        return null;
    }

    @Nullable
    public static class_3218 resolveServerLevel(@Nullable WildAIContext context) {
        if (context == null) {
            return null;
        }
        // Same order as resolvePrimaryPokemon, but the fallback scans every list entry and skips
        // null entries and entities whose level is not a server level.
        ActiveBattlePokemon activeBattlePokemon = context.getActiveBattlePokemon();
        if (activeBattlePokemon != null && activeBattlePokemon.getBattlePokemon() != null) {
            class_1297 entity = activeBattlePokemon.getBattlePokemon().getEntity();
            if (entity != null && entity.method_37908() instanceof class_3218 serverLevel) {
                return serverLevel;
            }
        }
        if (context.getPokemonList() != null) {
            for (BattlePokemon battlePokemon : context.getPokemonList()) {
                if (battlePokemon == null) {
                    continue;
                }
                class_1297 entity = battlePokemon.getEntity();
                if (entity != null && entity.method_37908() instanceof class_3218 serverLevel) {
                    return serverLevel;
                }
            }
        }
        return null;
    }

    private static void tryResolveOutbreakHooks() {
        // Unsynchronized fast path; because the flag is volatile, threads that see true skip the
        // lock.
        if (outbreakLookupAttempted) {
            return;
        }
        synchronized (OUTBREAK_LOOKUP_LOCK) {
            // Checked again under the lock, because another thread may have finished the lookup
            // while this one waited.
            if (outbreakLookupAttempted) {
                return;
            }
            try {
                // Throws ClassNotFoundException when the addon is absent; the catch below leaves
                // the fields as they are.
                Class<?> outbreakStateClass = Class.forName(OUTBREAK_STATE_CLASS);
                outbreakStateGetterMethod = outbreakStateClass.getMethod("get", class_3218.class);
                outbreakMembershipMethod = outbreakStateClass.getMethod("isPokemonFromOutbreak", UUID.class);
                WildBattleAPIMod.LOGGER.debug("[{}] Linked OutbreakState hooks", WildBattleAPIMod.MOD_ID);
            } catch (Throwable ignored) {
                // Addon not available; hooks stay unresolved.
            }
            // Set whether or not the lookup succeeded, so a failed lookup is never retried; it is
            // written last, after the method fields.
            outbreakLookupAttempted = true;
        }
    }
}
