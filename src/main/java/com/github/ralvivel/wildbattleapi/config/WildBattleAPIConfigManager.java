/*
 * Keeps one shared in-memory config, starting from defaults, and stores it as pretty-printed JSON
 * under the config directory. load reads the file, or falls back to defaults when the file is
 * absent, empty or unreadable, then replaces the shared reference and writes the result back.
 * Every method that changes the config holds the class lock, edits the shared object in place and
 * then calls save. Export copies the freshly saved file to a sibling file, and import copies a
 * sibling file over the config before calling load.
 */
package com.github.ralvivel.wildbattleapi.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WildBattleAPIConfigManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("wild_battle_api");
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private static final Path CONFIG_PATH = Path.of("config", "wild_battle_api.json");
    private static final Path EXPORT_PATH = Path.of("config", "wild_battle_api.export.json");
    private static final Path IMPORT_PATH = Path.of("config", "wild_battle_api.import.json");
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Because this starts as defaults, get returns a usable config even before load runs; volatile
     * lets the unsynchronized get see a reference assigned under the lock.
     */
    private static volatile WildBattleAPIConfig config = WildBattleAPIConfig.defaultConfig();

    private WildBattleAPIConfigManager() {
    }

    public static synchronized void load() {
        // This stays null when the file is missing or empty, because Gson returns null at end of
        // input, and in both cases it leads to defaults below.
        WildBattleAPIConfig loaded = null;
        try {
            ensureParentDirectory();
            if (Files.exists(CONFIG_PATH)) {
                try (BufferedReader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                    loaded = GSON.fromJson(reader, WildBattleAPIConfig.class);
                }
            }
        } catch (Exception e) {
            // Any exception lands here, including JSON syntax errors. The file is moved aside
            // first, because the save call below would otherwise overwrite it with defaults.
            LOGGER.error("[wild_battle_api] Failed reading config {}, using defaults", CONFIG_PATH, e);
            backupBrokenConfig();
        }

        if (loaded == null) {
            loaded = WildBattleAPIConfig.defaultConfig();
        } else {
            // Only a parsed config is normalized; freshly built defaults skip this step.
            loaded.normalize();
        }

        config = loaded;
        // Write back so the file on disk reflects normalized values and any new defaults
        save();
        LOGGER.info("[wild_battle_api] Config loaded (defaultSmartAI={}, battleTowerBossOverride={}, outbreakBossOverride={}, debugLogMoveScoring={}, debugExplainTopChoices={}, wildPreset={}, bossPreset={})",
            config.enableDefaultSmartWildAI,
            config.enableBattleTowerBossOverride,
            config.enableOutbreakBossOverride,
            config.debugLogMoveScoring,
            config.debugExplainTopChoices,
            config.getSelectedWildPreset(),
            config.getSelectedBossPreset());
    }

    /**
     * Failures are logged and not rethrown, so callers go on with their in-memory change even when
     * the disk write fails.
     */
    public static synchronized void save() {
        try {
            ensureParentDirectory();
            // By default newBufferedWriter truncates an existing file, so the file always holds
            // exactly the current JSON.
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (Exception e) {
            LOGGER.error("[wild_battle_api] Failed writing config {}", CONFIG_PATH, e);
        }
    }

    /**
     * Returns the live shared object, not a copy, so callers see later in-place edits made by the
     * apply and debug setters.
     */
    public static WildBattleAPIConfig get() {
        return config;
    }

    public static synchronized void applyPreset(WildBattleAIPreset preset) {
        if (preset == null) {
            return;
        }
        if (config == null) {
            config = WildBattleAPIConfig.defaultConfig();
        }
        // The preset itself decides which fields change, and unlike the wild and boss variants
        // this method does not call normalize afterwards.
        preset.applyTo(config);
        save();
        LOGGER.info("[wild_battle_api] Applied AI preset {}", preset.id());
    }

    public static synchronized void applyWildPreset(WildBattleAIPreset preset) {
        if (preset == null) {
            return;
        }
        if (config == null) {
            config = WildBattleAPIConfig.defaultConfig();
        }
        // Only the default profile and the wild preset id change; the boss settings stay as they
        // were, and normalize runs after both assignments.
        config.defaultProfile = preset.defaultProfileCopy();
        config.selectedWildPreset = preset.id();
        config.normalize();
        save();
        LOGGER.info("[wild_battle_api] Applied wild AI preset {}", preset.id());
    }

    public static synchronized void applyBossPreset(WildBattleAIPreset preset) {
        if (preset == null) {
            return;
        }
        if (config == null) {
            config = WildBattleAPIConfig.defaultConfig();
        }
        // Mirrors applyWildPreset for the boss side and leaves the default profile and the wild
        // preset id untouched.
        config.bossProfile = preset.bossProfileCopy();
        config.selectedBossPreset = preset.id();
        config.normalize();
        save();
        LOGGER.info("[wild_battle_api] Applied boss AI preset {}", preset.id());
    }

    public static synchronized void setDebugMoveScoring(boolean enabled) {
        if (config == null) {
            config = WildBattleAPIConfig.defaultConfig();
        }
        config.debugLogMoveScoring = enabled;
        save();
        LOGGER.info("[wild_battle_api] Move scoring debug logging {}", enabled ? "enabled" : "disabled");
    }

    public static synchronized boolean isDebugMoveScoringEnabled() {
        if (config == null) {
            config = WildBattleAPIConfig.defaultConfig();
        }
        return config.debugLogMoveScoring;
    }

    public static synchronized void setDebugExplainTopChoices(boolean enabled) {
        if (config == null) {
            config = WildBattleAPIConfig.defaultConfig();
        }
        config.debugExplainTopChoices = enabled;
        save();
        LOGGER.info("[wild_battle_api] AI explain logging {}", enabled ? "enabled" : "disabled");
    }

    public static synchronized boolean isDebugExplainTopChoicesEnabled() {
        if (config == null) {
            config = WildBattleAPIConfig.defaultConfig();
        }
        return config.debugExplainTopChoices;
    }

    /**
     * Because load saves what it reads, reloading also rewrites the file in its normalized form.
     */
    public static synchronized void reloadFromDisk() {
        load();
    }

    public static synchronized Path exportSnapshot() throws IOException {
        ensureParentDirectory();
        // The save comes first so the snapshot matches memory. If save fails silently, the copy
        // takes whatever is on disk, and it throws NoSuchFileException if there is no file.
        save();
        Files.copy(CONFIG_PATH, EXPORT_PATH, StandardCopyOption.REPLACE_EXISTING);
        return EXPORT_PATH;
    }

    public static synchronized Path importSnapshot() throws IOException {
        ensureParentDirectory();
        if (!Files.exists(IMPORT_PATH)) {
            throw new IOException("Missing import file: " + IMPORT_PATH);
        }

        // The import file is copied, not moved, so it remains in place. If it holds broken JSON,
        // load moves it aside as a broken backup and writes defaults, yet CONFIG_PATH is still
        // returned.
        Files.copy(IMPORT_PATH, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING);
        load();
        return CONFIG_PATH;
    }

    private static void ensureParentDirectory() throws IOException {
        Path parent = CONFIG_PATH.getParent();
        // createDirectories also creates any missing ancestors, and the existence check skips work
        // on every later call.
        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }
    }

    // Moves an unreadable config aside under a timestamped name so it is not overwritten by defaults
    private static void backupBrokenConfig() {
        try {
            // The read can fail before the file exists, for example when creating the directory
            // fails, and then there is nothing to back up.
            if (!Files.exists(CONFIG_PATH)) {
                return;
            }
            // The timestamp has one-second resolution, so two failures in the same second replace
            // the earlier backup because REPLACE_EXISTING is set.
            String backupFile = "wild_battle_api.broken-" + BACKUP_FORMAT.format(LocalDateTime.now()) + ".json";
            Path backupPath = CONFIG_PATH.resolveSibling(backupFile);
            Files.move(CONFIG_PATH, backupPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.warn("[wild_battle_api] Backed up broken config to {}", backupPath);
        } catch (Exception backupError) {
            LOGGER.error("[wild_battle_api] Failed backing up broken config", backupError);
        }
    }
}
