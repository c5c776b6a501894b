/*
 * Builds the operator command tree and turns each subcommand into one call on the config manager,
 * the rules manager, the network layer or the provider registry, then reports the outcome to the
 * command source. register attaches every branch to the given dispatcher under one root literal
 * that has a permission check, and each executes lambda hands off to one private handler. Handlers
 * answer through reply, which returns 1, or fail, which sends an error and returns 0, so a
 * command's result tells success from refusal. The class keeps no state of its own; every change
 * lands in the managers it calls.
 */
package com.github.ralvivel.wildbattleapi.command;

import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;
import com.github.ralvivel.wildbattleapi.api.WildBattleAIRegistry;
import com.github.ralvivel.wildbattleapi.config.WildBattleAIPreset;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.integration.WildBattleSpecialEncounterHooks;
import com.github.ralvivel.wildbattleapi.network.WildBattleNetwork;
import com.github.ralvivel.wildbattleapi.rule.WildBattleAIRulesManager;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * The operator command tree under /wild_battle_api: difficulty menu, presets, reload, config and
 * rules snapshots, the two debug logs, and status. Every answer goes back to the source as a
 * "[Wild Battle API] " line.
 */
public final class WildBattleAPICommands {
    /**
     * Both reply and fail prepend this, so every line a source sees from these commands starts
     * with the same tag, whether it is feedback or an error.
     */
    private static final String PREFIX = "[Wild Battle API] ";

    /**
     * Only static members are used, so no instance is ever made.
     */
    private WildBattleAPICommands() {
    }

    /** Snapshot operations of the managers, which may fail on disk. */
    private interface Snapshot {
        /**
         * Returns the path that was written or read, so the handler can name it in the reply. The
         * managers' export and import method references fit this shape, while a plain Supplier
         * could not declare the checked IOException.
         */
        Path run() throws IOException;
    }

    /**
     * Each executes lambda only reads the context and calls a handler, so all behaviour lives in
     * the methods below. The debug literals carry two executes: one on the literal, which shows
     * the current state, and one on the enabled argument, which sets it.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Level 2 is the operator level the network handlers demand for the same changes; the
        // whole tree is hidden from anyone below it.
        dispatcher.register(class_2170.method_9247(WildBattleAPIMod.MOD_ID)
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("menu")
                        .executes(context -> openMenu(context.getSource())))
                // Literals are matched before the argument, so "preset wild hard" is the wild
                // profile only; no preset id is called wild or boss.
                .then(class_2170.method_9247("preset")
                        .then(class_2170.method_9247("wild")
                                .then(class_2170.method_9244("preset", StringArgumentType.word())
                                        .executes(context -> applyPreset(context, WildBattleNetwork.ProfileScope.WILD))))
                        .then(class_2170.method_9247("boss")
                                .then(class_2170.method_9244("preset", StringArgumentType.word())
                                        .executes(context -> applyPreset(context, WildBattleNetwork.ProfileScope.BOSS))))
                        .then(class_2170.method_9244("preset", StringArgumentType.word())
                                .executes(context -> applyPreset(context, null))))
                .then(class_2170.method_9247("reload")
                        .executes(context -> reload(context.getSource())))
                .then(class_2170.method_9247("export")
                        .then(class_2170.method_9247("config")
                                .executes(context -> snapshot(context.getSource(), "Exported config to ", WildBattleAPIConfigManager::exportSnapshot)))
                        .then(class_2170.method_9247("rules")
                                .executes(context -> snapshot(context.getSource(), "Exported rules to ", WildBattleAIRulesManager::exportRulesSnapshot))))
                .then(class_2170.method_9247("import")
                        .then(class_2170.method_9247("config")
                                .executes(context -> snapshot(context.getSource(), "Imported config into ", WildBattleAPIConfigManager::importSnapshot)))
                        .then(class_2170.method_9247("rules")
                                .executes(context -> snapshot(context.getSource(), "Imported rules into ", WildBattleAIRulesManager::importRulesSnapshot))))
                .then(class_2170.method_9247("debug")
                        .then(class_2170.method_9247("scoring")
                                .executes(context -> showDebug(context.getSource(), "Move scoring", WildBattleAPIConfigManager.isDebugMoveScoringEnabled()))
                                .then(class_2170.method_9244("enabled", BoolArgumentType.bool())
                                        .executes(context -> switchDebug(context, "Move scoring", WildBattleAPIConfigManager::setDebugMoveScoring))))
                        .then(class_2170.method_9247("explain")
                                .executes(context -> showDebug(context.getSource(), "Top choice explanation", WildBattleAPIConfigManager.isDebugExplainTopChoicesEnabled()))
                                .then(class_2170.method_9244("enabled", BoolArgumentType.bool())
                                        .executes(context -> switchDebug(context, "Top choice explanation", WildBattleAPIConfigManager::setDebugExplainTopChoices)))))
                .then(class_2170.method_9247("status")
                        .executes(context -> status(context.getSource()))));
    }

    /**
     * Fails with 0 when the source has no player. Otherwise it passes that player to the network
     * layer, which reaches the player's client.
     */
    private static int openMenu(class_2168 source) {
        // The menu is a client screen, so the console has nothing to open it on.
        class_3222 player = source.method_44023();
        if (player == null) {
            return fail(source, "Only a player can open the difficulty menu.");
        }
        WildBattleNetwork.sendOpenConfigScreen(player);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * A null scope sets both profiles, like the menu's combined preset request.
     */
    private static int applyPreset(CommandContext<class_2168> context, @Nullable WildBattleNetwork.ProfileScope scope) {
        String presetId = StringArgumentType.getString(context, "preset");
        WildBattleAIPreset preset = WildBattleAIPreset.fromId(presetId);
        if (preset == null) {
            return fail(context.getSource(), "Unknown preset: " + presetId);
        }
        if (scope == null) {
            WildBattleAPIConfigManager.applyPreset(preset);
            return reply(context.getSource(), "Applied preset: " + preset.displayName(), true);
        }
        // Any non-null scope other than WILD falls through to the boss branch, so BOSS needs no
        // test of its own.
        if (scope == WildBattleNetwork.ProfileScope.WILD) {
            WildBattleAPIConfigManager.applyWildPreset(preset);
            return reply(context.getSource(), "Applied wild preset: " + preset.displayName(), true);
        }
        WildBattleAPIConfigManager.applyBossPreset(preset);
        return reply(context.getSource(), "Applied boss preset: " + preset.displayName(), true);
    }

    /**
     * The config is reloaded before the rules. The reply is sent only after both calls return,
     * because an exception from either is not caught here and goes up to the dispatcher instead.
     */
    private static int reload(class_2168 source) {
        WildBattleAPIConfigManager.reloadFromDisk();
        WildBattleAIRulesManager.reloadFromDisk();
        return reply(source, "Reloaded config and rules from disk.", true);
    }

    /**
     * Puts the returned path after the done text, for example "Exported config to " followed by
     * the export file's path. Only an IOException becomes a failure, and its message is shown
     * unchanged, so that wording comes from the manager.
     */
    private static int snapshot(class_2168 source, String done, Snapshot snapshot) {
        try {
            return reply(source, done + snapshot.run(), true);
        } catch (IOException e) {
            // The import methods throw when their import file is missing; the message names it.
            return fail(source, e.getMessage());
        }
    }

    /**
     * The enabled value is computed inside the executes lambda in register, so it shows the state
     * when the command runs, not when the tree was built.
     */
    private static int showDebug(class_2168 source, String log, boolean enabled) {
        return reply(source, log + " debug log: " + onOff(enabled), false);
    }

    /**
     * Reads the boolean argument named enabled, passes it to the manager's setter and echoes the
     * new state. Since this changes shared state, the reply is broadcast.
     */
    private static int switchDebug(CommandContext<class_2168> context, String log, Consumer<Boolean> setter) {
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        setter.accept(enabled);
        return reply(context.getSource(), log + " debug log " + (enabled ? "enabled" : "disabled") + ".", true);
    }

    /**
     * Sends its lines in a fixed order: presets, overrides, one header plus one line per provider,
     * rule count, Battle Tower hooks, then Outbreaks. Only the last reply's result is returned;
     * the others are dropped, since each is 1 anyway.
     */
    private static int status(class_2168 source) {
        WildBattleAPIConfig config = WildBattleAPIConfigManager.get();
        reply(source, "Presets: wild=" + config.getSelectedWildPreset()
                + ", boss=" + config.getSelectedBossPreset()
                + ", combined=" + config.getSelectedPreset(), false);
        reply(source, "Default smart wild AI: " + onOff(config.enableDefaultSmartWildAI)
                + ", Battle Tower boss override: " + onOff(config.enableBattleTowerBossOverride)
                + ", outbreak boss override: " + onOff(config.enableOutbreakBossOverride), false);
        reply(source, "Providers (" + WildBattleAIRegistry.getProviderCount() + "), highest priority first:", false);
        // One indented line per provider, in the order the registry returns them, for example "
        // wild_battle_api:rules (priority 300)".
        for (WildBattleAIRegistry.RegisteredProvider provider : WildBattleAIRegistry.getRegisteredProviders()) {
            reply(source, "  " + provider.id() + " (priority " + provider.priority() + ")", false);
        }
        reply(source, "Active rules: " + WildBattleAIRulesManager.getActiveRuleCount(), false);
        // hasBattleTowerBossHooks decides between "linked", followed by the status description in
        // parentheses, and plain "not detected".
        reply(source, "Battle Tower boss hooks: " + (WildBattleAPIMod.hasBattleTowerBossHooks()
                ? "linked (" + WildBattleAPIMod.describeBattleTowerHookStatus() + ")"
                : "not detected"), false);
        // This last line's result becomes the command's result.
        return reply(source, "Outbreaks hook: " + WildBattleSpecialEncounterHooks.describeOutbreakHookStatus(), false);
    }

    private static String onOff(boolean enabled) {
        return enabled ? "on" : "off";
    }

    /**
     * The text is wrapped in a supplier and is built when the source calls it. The flag goes
     * through unchanged: commands that change state pass true, while status and the debug queries
     * pass false. The return of 1 marks success.
     */
    private static int reply(class_2168 source, String message, boolean broadcastToOps) {
        source.method_9226(() -> class_2561.method_43470(PREFIX + message), broadcastToOps);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Sends the line as an error and returns 0. Callers return this value straight away, so the
     * handler stops there and no change follows.
     */
    private static int fail(class_2168 source, String message) {
        source.method_9213(class_2561.method_43470(PREFIX + message));
        return 0;
    }
}
