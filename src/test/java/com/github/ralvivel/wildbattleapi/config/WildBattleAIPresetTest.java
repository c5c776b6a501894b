/*
 * Checks the difficulty presets: id lookup from text, matching a profile back to its preset, and
 * applying presets through the config manager. The manager's state is static, so each test first
 * clears ./config and reloads, which writes the default file. The tests then read the live config
 * and the saved file and compare them with the presets' profiles.
 */
package com.github.ralvivel.wildbattleapi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Difficulty presets: their ids, recognising a profile, and applying them through the config manager. */
class WildBattleAIPresetTest {

    @BeforeEach
    void freshConfig() throws IOException {
        // The directory is removed before load, so load takes its no-file path and every test
        // starts from the same default config.
        WildBattleAPIConfigManagerTest.deleteConfigDir();
        WildBattleAPIConfigManager.load();
    }

    @Test
    void fromIdIsTrimmedAndCaseInsensitive() {
        // Surrounding spaces and upper case still resolve, while "custom", a blank string and null
        // all give null rather than a preset.
        assertEquals(WildBattleAIPreset.EXTREME, WildBattleAIPreset.fromId(" EXTREME "));
        assertNull(WildBattleAIPreset.fromId("custom"));
        assertNull(WildBattleAIPreset.fromId(" "));
        assertNull(WildBattleAIPreset.fromId(null));
    }

    @Test
    void eachPresetsProfilesMatchBackToIt() {
        for (WildBattleAIPreset preset : WildBattleAIPreset.values()) {
            // Every preset's own wild and boss profiles have to match back to it, both alone and
            // once applyTo has written them into a fresh config.
            assertEquals(preset, WildBattleAIPreset.matchDefaultProfile(preset.defaultProfileCopy()));
            assertEquals(preset, WildBattleAIPreset.matchBossProfile(preset.bossProfileCopy()));
            WildBattleAPIConfig config = new WildBattleAPIConfig();
            preset.applyTo(config);
            assertEquals(preset, WildBattleAIPreset.match(config));
        }

        WildBattleAPIConfig.AISettings tweaked = WildBattleAIPreset.HARD.defaultProfileCopy();
        // Turning off a single flag on a HARD profile is enough for it to match no preset.
        tweaked.enableHazardMoves = false;
        assertNull(WildBattleAIPreset.matchDefaultProfile(tweaked));
    }

    @Test
    void applyPresetSetsBothSidesAndSaves() throws IOException {
        WildBattleAPIConfigManager.applyPreset(WildBattleAIPreset.EASY);

        WildBattleAPIConfig config = WildBattleAPIConfigManager.get();
        // isEquivalentTo compares the live profiles with fresh preset copies, so this checks
        // content and not object identity.
        assertTrue(config.defaultProfile.isEquivalentTo(WildBattleAIPreset.EASY.defaultProfileCopy()));
        assertTrue(config.bossProfile.isEquivalentTo(WildBattleAIPreset.EASY.bossProfileCopy()));
        assertEquals("easy", config.selectedWildPreset);
        assertEquals("easy", config.selectedBossPreset);
        // The saved file is parsed and matched as well, which shows that applyPreset also writes
        // to disk.
        assertEquals(WildBattleAIPreset.EASY,
            WildBattleAIPreset.match(WildBattleAPIConfigManagerTest.readFile(WildBattleAPIConfigManagerTest.FILE)));
    }

    @Test
    void applyingOneSideLeavesTheOtherAlone() throws IOException {
        WildBattleAPIConfigManager.applyPreset(WildBattleAIPreset.HARD);

        WildBattleAPIConfigManager.applyWildPreset(WildBattleAIPreset.EASY);
        WildBattleAPIConfig config = WildBattleAPIConfigManager.get();
        assertEquals(WildBattleAIPreset.EASY, WildBattleAIPreset.matchDefaultProfile(config.defaultProfile));
        assertEquals(WildBattleAIPreset.HARD, WildBattleAIPreset.matchBossProfile(config.bossProfile));
        assertEquals("easy", config.selectedWildPreset);
        assertEquals("hard", config.selectedBossPreset);
        // The two sides now hold different presets, so the combined id falls back to "custom".
        assertEquals("custom", config.selectedPreset);

        WildBattleAPIConfigManager.applyBossPreset(WildBattleAIPreset.EASY);
        // This reuses the config object fetched earlier, so the check relies on the manager
        // changing that object in place.
        assertEquals("easy", config.selectedBossPreset);
        assertEquals("easy", config.selectedPreset);
        assertEquals("easy", WildBattleAPIConfigManagerTest.readFile(WildBattleAPIConfigManagerTest.FILE).selectedPreset);
    }
}
