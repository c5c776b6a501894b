/*
 * Sets up the wild battle AI layer and links live battles to it. init loads the network, config
 * and rules, registers four built-in providers in WildBattleAIRegistry, and subscribes to battle
 * start. When a battle with wild actors starts, each wild AIBattleActor has its BattleAI swapped,
 * through AIBattleActorBridge, for a WildDelegatingBattleAI that wraps the original. The Battle
 * Tower boss provider relies on reflective hooks into another mod's classes. Those hooks are
 * looked up once and cached in volatile static fields, which the three public hook methods share.
 */
package com.github.ralvivel.wildbattleapi;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.github.ralvivel.wildbattleapi.access.AIBattleActorBridge;
import com.github.ralvivel.wildbattleapi.api.WildBattleAIRegistry;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.impl.WildDelegatingBattleAI;
import com.github.ralvivel.wildbattleapi.impl.ai.SmartWildBattleAI;
import com.github.ralvivel.wildbattleapi.integration.WildBattleSpecialEncounterHooks;
import com.github.ralvivel.wildbattleapi.network.WildBattleNetwork;
import com.github.ralvivel.wildbattleapi.rule.WildBattleAIRulesManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WildBattleAPIMod {
    public static final String MOD_ID = "wild_battle_api";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Built-in provider ids. Each must parse as a namespaced id, and registering an id a second
     * time throws, so they are registered only from the guarded init.
     */
    public static final String RULES_PROVIDER_ID = "wild_battle_api:rules";
    public static final String DEFAULT_SMART_WILD_PROVIDER_ID = MOD_ID + ":default_smart_wild";
    public static final String OUTBREAK_BOSS_PROVIDER_ID       = MOD_ID + ":outbreak_boss";
    public static final String BATTLE_TOWER_BOSS_PROVIDER_ID   = MOD_ID + ":battle_tower_boss";

    private static volatile boolean initialized = false;
    /**
     * Becomes true once the reflective lookup has run, whether or not either class was found; a
     * Method field stays null when its class or method was not found.
     */
    private static volatile boolean battleTowerLookupAttempted = false;
    private static volatile Method battleTowerManagerCheckMethod = null;
    private static volatile Method bossInstanceCheckMethod = null;
    private static final Object BATTLE_TOWER_LOOKUP_LOCK = new Object();

    private WildBattleAPIMod() {}

    public static synchronized void init() {
        // The guard plus synchronized makes repeated or concurrent calls no-ops. The flag is set
        // before the steps below, so if one of them throws, later calls do not retry.
        if (initialized) return;
        initialized = true;

        LOGGER.info("Wild Battle API initialising");

        WildBattleNetwork.init();
        // Config and rules are loaded before the providers that read them are registered, and
        // before any battle can reach them.
        WildBattleAPIConfigManager.load();
        WildBattleAIRulesManager.load();

        registerBuiltinProviders();
        registerBattleStartListener();
    }

    // ── Event subscription ────────────────────────────────────────────────────

    private static void registerBattleStartListener() {
        CobblemonEvents.BATTLE_STARTED_PRE.subscribe(event -> {
            // The counts feed only the debug line; a battle with no wild actor returns early and
            // is left untouched.
            int totalActors = 0;
            int wildActors = 0;
            for (BattleActor a : event.getBattle().getActors()) {
                totalActors++;
                if (a.getType() == ActorType.WILD) {
                    wildActors++;
                }
            }
            if (wildActors <= 0) {
                return;
            }
            LOGGER.debug("[{}] Battle started: id={} isPvW={} actors={} wildActors={}",
                MOD_ID,
                event.getBattle().getBattleId(),
                event.getBattle().isPvW(),
                totalActors,
                wildActors);

            event.getBattle().getActors().forEach(actor -> {
                // Only wild actors that are AIBattleActor get the wrapper; a wild actor of any
                // other class is skipped.
                if (actor.getType() == ActorType.WILD && actor instanceof AIBattleActor aiActor) {
                    installDelegatingAI(aiActor);
                }
            });
        });
    }

    /**
     * Lets other code install the wrapper outside the battle-start event. A null or non-wild actor
     * is ignored, and installDelegatingAI leaves an already wrapped actor alone.
     */
    public static void ensureDelegatingAI(AIBattleActor actor) {
        if (actor == null || actor.getType() != ActorType.WILD) return;
        installDelegatingAI(actor);
    }

    // ── Provider registration ─────────────────────────────────────────────────

    private static void registerBuiltinProviders() {
        // Priorities run highest first: rules at 300, Battle Tower boss at 200, outbreak boss at
        // 175, anything registered at the default 0, and finally the default smart AI at -100.
        WildBattleAIRegistry.register(RULES_PROVIDER_ID, 300, WildBattleAIRulesManager::resolve);

        WildBattleAIRegistry.register(BATTLE_TOWER_BOSS_PROVIDER_ID, 200, ctx -> {
            // Config is fetched on each call rather than captured at registration, so the provider
            // uses whatever WildBattleAPIConfigManager.get returns at decision time.
            WildBattleAPIConfig cfg = WildBattleAPIConfigManager.get();
            var b = ctx.getBattle();
            // A context without a battle gives a null id, so the provider declines without
            // touching the reflective hooks.
            UUID battleId = b != null ? b.getBattleId() : null;
            if (!cfg.enableBattleTowerBossOverride
                    || battleId == null
                    || !isBattleTowerBossEncounter(battleId)) {
                return null;
            }
            // Boss AIs get the BOSS strategy, the result of copy() on the boss profile rather than
            // the config's own object, and the two debug flags.
            return new SmartWildBattleAI(
                SmartWildBattleAI.StrategyProfile.BOSS, cfg.getBossProfile().copy(), cfg.debugLogMoveScoring, cfg.debugExplainTopChoices);
        });

        WildBattleAIRegistry.register(OUTBREAK_BOSS_PROVIDER_ID, 175, ctx -> {
            WildBattleAPIConfig cfg = WildBattleAPIConfigManager.get();
            if (!cfg.enableOutbreakBossOverride || !WildBattleSpecialEncounterHooks.isOutbreakEncounter(ctx)) return null;
            return new SmartWildBattleAI(
                SmartWildBattleAI.StrategyProfile.BOSS, cfg.getBossProfile().copy(), cfg.debugLogMoveScoring, cfg.debugExplainTopChoices);
        });

        WildBattleAIRegistry.register(DEFAULT_SMART_WILD_PROVIDER_ID, -100, ctx -> {
            WildBattleAPIConfig cfg = WildBattleAPIConfigManager.get();
            // With this switched off, resolve returns null whenever no other provider answers.
            if (!cfg.enableDefaultSmartWildAI) return null;
            return new SmartWildBattleAI(
                SmartWildBattleAI.StrategyProfile.DEFAULT, cfg.getDefaultProfile().copy(), cfg.debugLogMoveScoring, cfg.debugExplainTopChoices);
        });
    }

    // ── WildDelegatingBattleAI installation ──────────────────────────────────

    private static void installDelegatingAI(AIBattleActor actor) {
        try {
            // The bridge is the only way this code reads and writes the actor's battleAI; an actor
            // without it keeps its AI.
            if (!(actor instanceof AIBattleActorBridge accessor)) {
                LOGGER.warn("[{}] Actor {} did not implement AIBattleActorBridge, skipping", MOD_ID, actor.getUuid());
                return;
            }

            BattleAI originalAI = accessor.wildbattleapi$getBattleAI();
            if (originalAI == null) {
                LOGGER.warn("[{}] battleAI field on actor {} was null or wrong type, skipping", MOD_ID, actor.getUuid());
                return;
            }

            // An AI that is already wrapped returns here, so the battle-start listener and
            // ensureDelegatingAI never wrap a wrapper when both reach the same actor.
            if (originalAI instanceof WildDelegatingBattleAI) {
                return;
            }

            // The wrapper holds the original AI, so that AI is not lost when the field is
            // replaced.
            accessor.wildbattleapi$setBattleAI(new WildDelegatingBattleAI(actor, originalAI));
            LOGGER.debug("[{}] Installed WildDelegatingBattleAI on actor {}", MOD_ID, actor.getUuid());

        } catch (Exception e) {
            // Any failure is logged and swallowed, and the actor's AI stays as it was, so the
            // battle goes on.
            LOGGER.warn("[{}] Could not install WildDelegatingBattleAI on actor {}. "
                + "Wild Pokémon will use RandomBattleAI as normal.", MOD_ID, actor.getUuid(), e);
        }
    }

    // ── Battle Tower boss-encounter detection ─────────────────────────────────

    public static boolean isBattleTowerBossEncounter(UUID battleId) {
        tryResolveBattleTowerHooks();
        if (battleTowerManagerCheckMethod == null && bossInstanceCheckMethod == null) return false;

        try {
            if (battleTowerManagerCheckMethod != null) {
                // The method is static, so invoke takes a null receiver. Only a Boolean true
                // counts; a false, non-Boolean or failed call falls through to the BossInstance
                // check.
                Object result = battleTowerManagerCheckMethod.invoke(null, battleId);
                if (result instanceof Boolean bool && bool) return true;
            }
        } catch (Throwable t) {
            LOGGER.debug("[{}] BattleTowerManager boss check invocation failed", MOD_ID, t);
        }

        try {
            if (bossInstanceCheckMethod == null) return false;
            Object result = bossInstanceCheckMethod.invoke(null, battleId);
            // For example, if the manager returns false and BossInstance returns true, the result
            // is true.
            return result instanceof Boolean bool && bool;
        } catch (Throwable t) {
            LOGGER.debug("[{}] BossInstance boss check invocation failed", MOD_ID, t);
            return false;
        }
    }

    public static boolean hasBattleTowerBossHooks() {
        tryResolveBattleTowerHooks();
        return battleTowerManagerCheckMethod != null || bossInstanceCheckMethod != null;
    }

    public static String describeBattleTowerHookStatus() {
        tryResolveBattleTowerHooks();
        List<String> linkedHooks = new ArrayList<>();
        if (battleTowerManagerCheckMethod != null) {
            linkedHooks.add("BattleTowerManager");
        }
        if (bossInstanceCheckMethod != null) {
            linkedHooks.add("BossInstance");
        }
        // Both hooks linked gives "BattleTowerManager, BossInstance"; only the second gives
        // "BossInstance"; none gives "not detected".
        return linkedHooks.isEmpty() ? "not detected" : String.join(", ", linkedHooks);
    }

    /**
     * Double-checked with a volatile flag, so the lookup runs once per JVM. The flag is set after
     * the lookups, so a class that is missing is never looked up again.
     */
    private static void tryResolveBattleTowerHooks() {
        // Fast path without the lock once the lookup has run.
        if (battleTowerLookupAttempted) return;
        synchronized (BATTLE_TOWER_LOOKUP_LOCK) {
            if (battleTowerLookupAttempted) return;
            try {
                // Each class is looked up in its own try, so one missing class or method still
                // lets the other hook link.
                Class<?> btManager = Class.forName("battle.tower.battle.BattleTowerManager");
                battleTowerManagerCheckMethod = btManager.getMethod("isBossEncounterBattle", UUID.class);
                LOGGER.debug("[{}] Linked BattleTowerManager boss hook", MOD_ID);
            } catch (Throwable ignored) {
                // Battle Tower mod not present.
            }

            try {
                Class<?> bossInstance = Class.forName("battle.tower.battle.BossInstance");
                bossInstanceCheckMethod = bossInstance.getMethod("isBossBattle", UUID.class);
                LOGGER.debug("[{}] Linked BossInstance boss hook", MOD_ID);
            } catch (Throwable ignored) {
                // Battle Tower BossInstance class not accessible.
            }
            // Written after the Method fields. Since all three are volatile, a thread that reads
            // true on the fast path also sees the fields' final values.
            battleTowerLookupAttempted = true;
        }
    }
}
