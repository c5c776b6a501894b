/*
 * Tests the manager's file handling in ./config: writing defaults when no file exists, clamping
 * bad values and saving them back, setting aside a file that won't parse, and exporting and
 * importing snapshots. It also tests normalize directly, which picks each side's preset id from
 * its profile. deleteConfigDir and readFile are package-visible so the preset tests can reuse
 * them. readFile parses with a plain Gson, so it sees exactly what is on disk.
 */
package com.github.ralvivel.wildbattleapi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The config file as the mod loads, repairs, backs up, exports and imports it under ./config. */
class WildBattleAPIConfigManagerTest {
    /**
     * The path is relative, so it resolves against the test's working directory.
     */
    static final Path DIR = Path.of("config");
    static final Path FILE = DIR.resolve("wild_battle_api.json");

    /** Deletes ./config of the working directory, so each test starts with no files. */
    static void deleteConfigDir() throws IOException {
        if (!Files.exists(DIR)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(DIR)) {
            // Sorting in reverse puts children before their parent directories, because
            // Files.delete fails on a directory that is not empty.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    static WildBattleAPIConfig readFile(Path path) throws IOException {
        // A plain Gson parse skips the manager's normalize step, so any value read here is exactly
        // what was written to the file.
        return new Gson().fromJson(Files.readString(path), WildBattleAPIConfig.class);
    }

    @BeforeEach
    void freshConfigDir() throws IOException {
        deleteConfigDir();
    }

    @Test
    void loadWithNoFileWritesDefaults() throws IOException {
        WildBattleAPIConfigManager.load();

        WildBattleAPIConfig onDisk = readFile(FILE);
        assertEquals("hard", onDisk.selectedPreset);
        assertEquals(WildBattleAIPreset.HARD, WildBattleAIPreset.match(onDisk));
        // With no file, the defaults are the HARD preset, both in memory and on disk.
        assertEquals("hard", WildBattleAPIConfigManager.get().getSelectedWildPreset());
    }

    @Test
    void outOfRangeValuesAreNormalizedAndWrittenBack() throws IOException {
        Files.createDirectories(DIR);
        // Example input: stabBonus -5.0 becomes 0.0, the mistake chance 1.5 becomes 1.0,
        // stabMultiplier 9.0 becomes 5.0, and max ratio 2.0 is raised to the min ratio 6.0.
        Files.writeString(FILE, """
            {"defaultProfile": {"stabBonus": -5.0, "immuneMoveMistakeChance": 1.5,
                                "stabMultiplier": 9.0, "minAtkDefRatio": 6.0, "maxAtkDefRatio": 2.0}}
            """);

        WildBattleAPIConfigManager.load();

        // The same checks run on the live config and on the rewritten file, so normalizing happens
        // in memory and is saved back.
        for (WildBattleAPIConfig config : List.of(WildBattleAPIConfigManager.get(), readFile(FILE))) {
            WildBattleAPIConfig.AISettings wild = config.defaultProfile;
            assertEquals(0.0, wild.stabBonus);
            assertEquals(1.0, wild.immuneMoveMistakeChance);
            assertEquals(5.0, wild.stabMultiplier);
            assertEquals(6.0, wild.minAtkDefRatio);
            assertEquals(6.0, wild.maxAtkDefRatio, "max ratio is raised to the min ratio");
            // Fields missing from the file keep their defaults.
            assertEquals(70.0, wild.alliedTargetPenalty);
            // The file has no bossProfile, so the boss side gets the built-in boss defaults.
            assertTrue(config.bossProfile.isEquivalentTo(WildBattleAPIConfig.AISettings.bossProfile()));
        }
    }

    @Test
    void brokenFileIsMovedAsideAndDefaultsAreUsed() throws IOException {
        Files.createDirectories(DIR);
        String broken = "{\"defaultProfile\": [not json";
        Files.writeString(FILE, broken);

        WildBattleAPIConfigManager.load();

        List<Path> backups;
        try (Stream<Path> files = Files.list(DIR)) {
            // The backup name carries a varying part between "broken-" and ".json", so it is found
            // by pattern.
            backups = files.filter(p -> p.getFileName().toString().matches("wild_battle_api\\.broken-.*\\.json")).toList();
        }
        assertEquals(1, backups.size());
        // Exactly one backup exists, and it holds the broken text unchanged, while the main file
        // is rewritten with the HARD defaults.
        assertEquals(broken, Files.readString(backups.getFirst()));
        assertEquals(WildBattleAIPreset.HARD, WildBattleAIPreset.match(readFile(FILE)));
        assertEquals("hard", WildBattleAPIConfigManager.get().selectedPreset);
    }

    @Test
    void exportAndImportSnapshots() throws IOException {
        WildBattleAPIConfigManager.load();
        // importSnapshot reads wild_battle_api.import.json, so with no such file it throws
        // IOException.
        assertThrows(IOException.class, WildBattleAPIConfigManager::importSnapshot, "no import file yet");

        WildBattleAPIConfigManager.applyPreset(WildBattleAIPreset.EASY);
        Path export = WildBattleAPIConfigManager.exportSnapshot();
        assertEquals("easy", readFile(export).selectedPreset);

        WildBattleAPIConfigManager.applyPreset(WildBattleAIPreset.EXTREME);
        // Placing the EASY export at the import path and importing it replaces the later EXTREME
        // settings in memory and in the file.
        Files.copy(export, DIR.resolve("wild_battle_api.import.json"));
        WildBattleAPIConfigManager.importSnapshot();

        assertEquals("easy", WildBattleAPIConfigManager.get().selectedPreset);
        assertEquals("easy", readFile(FILE).selectedPreset);
    }

    @Test
    void normalizeInfersEachSidePresetFromItsProfile() {
        WildBattleAPIConfig.AISettings unmatched = WildBattleAIPreset.MEDIUM.defaultProfileCopy();
        // MEDIUM's profile with one field shifted, which this test expects to match no preset.
        unmatched.stabBonus += 1.0;

        // A profile that matches a preset wins over the stored id.
        WildBattleAPIConfig config = new WildBattleAPIConfig();
        config.defaultProfile = WildBattleAIPreset.EASY.defaultProfileCopy();
        config.selectedWildPreset = "extreme";
        config.bossProfile = WildBattleAIPreset.EXTREME.bossProfileCopy();
        // normalize fills selectedBossPreset from the boss profile even though the test never set
        // it.
        config.normalize();
        assertEquals("easy", config.selectedWildPreset);
        assertEquals("extreme", config.selectedBossPreset);
        assertEquals("custom", config.selectedPreset, "sides on different presets");

        // No match: the stored side id stays, then the legacy combined id, then "custom".
        config.defaultProfile = unmatched.copy();
        config.selectedWildPreset = "nonsense";
        config.bossProfile = unmatched.copy();
        config.selectedBossPreset = " Medium ";
        config.selectedPreset = "hard";
        config.normalize();
        // The wild id "nonsense" is not a preset, so the legacy combined id "hard" is used. The
        // boss id " Medium " is kept, trimmed and lowercased. The sides differ, so the combined id
        // is "custom".
        assertEquals("hard", config.selectedWildPreset);
        assertEquals("medium", config.selectedBossPreset);
        assertEquals("custom", config.selectedPreset);

        config.selectedWildPreset = null;
        config.selectedPreset = "nonsense";
        config.normalize();
        // With no usable side id and no usable combined id, the side falls back to "custom".
        assertEquals("custom", config.selectedWildPreset);
    }
}
