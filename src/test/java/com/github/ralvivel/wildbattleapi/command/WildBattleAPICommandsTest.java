/*
 * Runs the command tree through the dispatcher that Fabric's registration callback filled and
 * checks feedback lines, error lines and the resulting config and rules state. run adds the root
 * literal and uses a level 2 source without a player, then returns the source so a test can read
 * its feedback and errors. All tests share the static config state and the config directory. Tests
 * that write files either put the defaults back or overwrite those files themselves.
 */
package com.github.ralvivel.wildbattleapi.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.ralvivel.wildbattleapi.WildBattleAPIFabric;
import com.github.ralvivel.wildbattleapi.WildBattleAPIFabricClient;
import com.github.ralvivel.wildbattleapi.client.WildBattleDifficultyScreen;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.rule.WildBattleAIRulesManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The command tree as Fabric registers it, typed into the dispatcher the callback was given. */
class WildBattleAPICommandsTest {
    private static final Path CONFIG = Path.of("config");
    /**
     * Static so that the BeforeAll method fills it once for every test.
     */
    private static CommandDispatcher<class_2168> dispatcher;

    @BeforeAll
    static void startFabric() {
        // onInitialize subscribes the command callback. Calling the event's invoker then hands
        // this dispatcher to it, with null for the other two arguments.
        new WildBattleAPIFabric().onInitialize();
        dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
    }

    private static class_2168 run(String command) throws CommandSyntaxException {
        // No player and level 2: this passes the root requires check but has no player for the
        // menu command.
        class_2168 source = new class_2168(null, 2);
        dispatcher.execute("wild_battle_api " + command, source);
        return source;
    }

    @Test
    void presetsSetBothProfilesOrOneAndRefuseUnknownIds() throws CommandSyntaxException {
        // A bare preset word sets both profiles, and the reply shows the preset's display name.
        assertEquals(List.of("[Wild Battle API] Applied preset: Extreme"), run("preset extreme").feedback());
        run("preset wild easy");
        run("preset boss medium");
        WildBattleAPIConfig config = WildBattleAPIConfigManager.get();
        assertEquals("easy", config.getSelectedWildPreset());
        assertEquals("medium", config.getSelectedBossPreset());

        // An unknown id gives one error line and leaves the wild selection at easy, as set just
        // before.
        class_2168 source = run("preset nightmare");
        assertEquals(List.of("[Wild Battle API] Unknown preset: nightmare"), source.errors());
        assertEquals("easy", WildBattleAPIConfigManager.get().getSelectedWildPreset());
    }

    @Test
    void reloadReadsConfigAndRulesFromDisk() throws Exception {
        run("reload");
        // The config turns off the outbreak override and the rules file holds one rule. Both must
        // show after the reload below.
        Files.writeString(CONFIG.resolve("wild_battle_api.json"), "{\"enableOutbreakBossOverride\": false}");
        Files.writeString(CONFIG.resolve("wild_battle_api_rules.json"),
                "{\"rules\": [{\"id\": \"all_easy\", \"action\": {\"preset\": \"easy\"}}]}");

        assertEquals(List.of("[Wild Battle API] Reloaded config and rules from disk."), run("reload").feedback());
        assertFalse(WildBattleAPIConfigManager.get().enableOutbreakBossOverride);
        assertEquals(1, WildBattleAIRulesManager.getActiveRuleCount());

        // Back to the defaults for the other tests.
        Files.delete(CONFIG.resolve("wild_battle_api.json"));
        Files.delete(CONFIG.resolve("wild_battle_api_rules.json"));
        run("reload");
    }

    @Test
    void snapshotsAnswerWithTheirPathOrTheMissingImportFile() throws Exception {
        // The directory is created in case nothing has written to it yet. Stale import files are
        // removed so the missing-file errors are certain.
        Files.createDirectories(CONFIG);
        Files.deleteIfExists(CONFIG.resolve("wild_battle_api.import.json"));
        Files.deleteIfExists(CONFIG.resolve("wild_battle_api_rules.import.json"));
        // The IOException message is passed on as the error and names the expected import path.
        assertEquals(List.of("[Wild Battle API] Missing import file: " + CONFIG.resolve("wild_battle_api.import.json")),
                run("import config").errors());
        assertEquals(List.of("[Wild Battle API] Missing import file: " + CONFIG.resolve("wild_battle_api_rules.import.json")),
                run("import rules").errors());

        // hard is the state that the export then captures.
        run("preset hard");
        assertEquals(List.of("[Wild Battle API] Exported config to " + CONFIG.resolve("wild_battle_api.export.json")),
                run("export config").feedback());
        assertEquals(List.of("[Wild Battle API] Exported rules to " + CONFIG.resolve("wild_battle_api_rules.export.json")),
                run("export rules").feedback());

        // The exported snapshot, imported after a change, brings the exported state back.
        Files.copy(CONFIG.resolve("wild_battle_api.export.json"), CONFIG.resolve("wild_battle_api.import.json"));
        Files.copy(CONFIG.resolve("wild_battle_api_rules.export.json"), CONFIG.resolve("wild_battle_api_rules.import.json"));
        // Changed to easy after exporting, so the import must bring wild back to hard.
        run("preset easy");
        assertEquals(List.of("[Wild Battle API] Imported config into " + CONFIG.resolve("wild_battle_api.json")),
                run("import config").feedback());
        assertEquals("hard", WildBattleAPIConfigManager.get().getSelectedWildPreset());
        assertEquals(List.of("[Wild Battle API] Imported rules into " + CONFIG.resolve("wild_battle_api_rules.json")),
                run("import rules").feedback());
    }

    @Test
    void debugLogsSwitchAndShow() throws CommandSyntaxException {
        // The flags are set first and then queried without the argument, which shows on and off.
        run("debug scoring true");
        run("debug explain false");
        assertTrue(WildBattleAPIConfigManager.isDebugMoveScoringEnabled());
        assertFalse(WildBattleAPIConfigManager.isDebugExplainTopChoicesEnabled());
        assertEquals(List.of("[Wild Battle API] Move scoring debug log: on"), run("debug scoring").feedback());
        assertEquals(List.of("[Wild Battle API] Top choice explanation debug log: off"), run("debug explain").feedback());
        // Leaves move scoring off again for the tests that follow.
        run("debug scoring false");
        assertFalse(WildBattleAPIConfigManager.isDebugMoveScoringEnabled());
    }

    @Test
    void statusListsPresetsProvidersRulesAndHooks() throws CommandSyntaxException {
        // Sets wild to medium so the start of the first status line is known.
        run("preset wild medium");
        List<String> lines = run("status").feedback();
        assertTrue(lines.get(0).startsWith("[Wild Battle API] Presets: wild=medium, boss="), lines.get(0));
        // The built-in providers with their priorities, each expected on its own indented line.
        for (String provider : List.of("rules (priority 300)", "battle_tower_boss (priority 200)",
                "outbreak_boss (priority 175)", "default_smart_wild (priority -100)")) {
            assertTrue(lines.contains("[Wild Battle API]   wild_battle_api:" + provider), lines.toString());
        }
        assertTrue(lines.contains("[Wild Battle API] Active rules: " + WildBattleAIRulesManager.getActiveRuleCount()), lines.toString());
        assertTrue(lines.contains("[Wild Battle API] Battle Tower boss hooks: not detected"), lines.toString());
        // The Outbreaks line comes last, matching the order in which status sends its lines.
        assertEquals("[Wild Battle API] Outbreaks hook: not detected", lines.get(lines.size() - 1));
    }

    @Test
    void menuOpensTheDifficultyScreenOnThePlayersClient() throws CommandSyntaxException {
        // Client setup runs here too, so the open-screen payload has a client to reach.
        new WildBattleAPIFabricClient().onInitializeClient();
        class_3222 operator = new class_3222("Operator", 2);
        ClientPlayNetworking.connect(operator);
        class_310.method_1551().method_1507(null);

        // With a real player source, the menu command reaches the client, which opens the screen.
        // The player-less run below fails instead.
        dispatcher.execute("wild_battle_api menu", new class_2168(operator, 2));
        assertInstanceOf(WildBattleDifficultyScreen.class, class_310.method_1551().field_1755);
        assertEquals(List.of("[Wild Battle API] Only a player can open the difficulty menu."), run("menu").errors());
    }

    @Test
    void nonOperatorsAreRefused() {
        // At level 0 the root requires check fails, so the dispatcher cannot parse the command and
        // throws. The boss selection stays unchanged.
        String before = WildBattleAPIConfigManager.get().getSelectedBossPreset();
        CommandSyntaxException refused = assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("wild_battle_api preset boss extreme", new class_2168(null, 0)));
        assertTrue(refused.getMessage().startsWith("Unknown or incomplete command"), refused.getMessage());
        assertEquals(before, WildBattleAPIConfigManager.get().getSelectedBossPreset());
    }
}
