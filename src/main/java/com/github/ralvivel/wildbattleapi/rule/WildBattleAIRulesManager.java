/*
 * Loads, saves, exports and imports the wild-battle rule file under the config directory, and
 * turns the first rule that matches an encounter into a BattleAI. load() reads the file leniently,
 * normalizes it, falls back to defaults when it is unreadable or has no rules, publishes the
 * result through a volatile field and rewrites the file with its comment header. resolve() takes
 * one EncounterSnapshot of species, aspects, level, biome, biome tags, time of day, weather and
 * encounter tags, then walks the rules and builds the AI of the first match, either through
 * another registered provider or as a SmartWildBattleAI. Methods that change the config or files
 * are synchronized, and readers read the volatile field once.
 */
package com.github.ralvivel.wildbattleapi.rule;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.api.WildAIContext;
import com.github.ralvivel.wildbattleapi.api.WildBattleAIRegistry;
import com.github.ralvivel.wildbattleapi.config.WildBattleAIPreset;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.impl.ai.SmartWildBattleAI;
import com.github.ralvivel.wildbattleapi.integration.WildBattleSpecialEncounterHooks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the file-based rule configuration and resolves matching rules into runtime Battle AI
 * instances for wild battles.
 */
public final class WildBattleAIRulesManager {
    /** Special resolver id used by the rules engine in AI settings. */
    public static final String RULES_PROVIDER_ID = "wild_battle_api:rules";

    private static final Logger LOGGER = LoggerFactory.getLogger("wild_battle_api");
    /**
     * Pretty printing keeps the rewritten file editable by hand, and with HTML escaping disabled,
     * characters such as '<' or '=' in strings are written literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Written ahead of the JSON on every save, so the file always begins with // comment lines;
     * load() only accepts them because its reader is lenient.
     */
    private static final String RULES_FILE_HEADER = """
// Wild Battle API rules
// Rules are checked from highest priority to lowest priority.
// The first enabled rule with a matching action wins.
//
// Quick guide:
// - Leave a match list empty to match anything.
// - Species and aspects use lower-case values like "gengar" or "alolan".
// - biomeIds use full ids like "minecraft:plains".
// - biomeTags use full biome tag ids like "minecraft:is_overworld".
// - timeOfDay supports: day, night, dawn, dusk.
// - weather supports values like: clear, raining, thunder.
// - encounterTags currently include special tags like: outbreak, battle_tower_boss.
// - action.preset supports: easy, medium, hard, extreme.
// - action.profile supports: default, boss.
// - action.profile = "boss" is mainly useful for Battle Tower boss mode and any other
//   integration that explicitly routes encounters through the boss profile path.
//
// The examples below are disabled by default.
// Copy one, change it, and set "enabled": true when you want it active.

""";
    private static final Path RULES_PATH = Path.of("config", "wild_battle_api_rules.json");
    private static final Path EXPORT_PATH = Path.of("config", "wild_battle_api_rules.export.json");
    private static final Path IMPORT_PATH = Path.of("config", "wild_battle_api_rules.import.json");
    /**
     * Backup names have one-second resolution, so two failed loads within the same second replace
     * the earlier backup.
     */
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Volatile so that get(), resolve() and getActiveRuleCount() see a fully built config without
     * locking; only the synchronized load() replaces it.
     */
    private static volatile WildBattleAIRulesConfig config = WildBattleAIRulesConfig.defaultConfig();

    private WildBattleAIRulesManager() {
    }

    /**
     * Loads the rule config from disk and rewrites the normalized file.
     */
    public static synchronized void load() {
        // Stays null when the file is missing or parsing fails, which selects the defaults below.
        WildBattleAIRulesConfig loaded = null;

        try {
            ensureParentDirectory();
            if (Files.exists(RULES_PATH)) {
                try (BufferedReader reader = Files.newBufferedReader(RULES_PATH, StandardCharsets.UTF_8)) {
                    JsonReader jsonReader = new JsonReader(reader);
                    // Lenient mode is required because the saved file starts with the // lines of
                    // RULES_FILE_HEADER, which strict JSON rejects.
                    jsonReader.setLenient(true);
                    loaded = GSON.fromJson(jsonReader, WildBattleAIRulesConfig.class);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[wild_battle_api] Failed reading rule config {}, using defaults", RULES_PATH, e);
            // Runs before save() below, so the user's unreadable rules are moved aside instead of
            // being overwritten by the defaults.
            backupBrokenRules();
        }

        // A missing file and an unreadable one both end here, so the first run writes a fresh file
        // built from the defaults.
        if (loaded == null) {
            loaded = WildBattleAIRulesConfig.defaultConfig();
        } else {
            loaded.normalize();
            // A file whose rules all disappear during normalization counts as empty and is
            // replaced by the defaults, not kept as a rule-less config.
            if (loaded.rules.isEmpty()) {
                loaded = WildBattleAIRulesConfig.defaultConfig();
            }
        }

        // Published before save() so that the written file reflects exactly what readers now see.
        config = loaded;
        save();

        LOGGER.info("[wild_battle_api] Rule config loaded (enabled={}, rules={})",
                config.enabled, config.rules.size());
    }

    // Moves an unreadable rules file aside under a timestamped name, as the main config does
    private static void backupBrokenRules() {
        // Any failure is only logged, so load() still continues to the defaults and save() even
        // when the move fails.
        try {
            if (Files.exists(RULES_PATH)) {
                Path backupPath = RULES_PATH.resolveSibling("wild_battle_api_rules.broken-"
                        + BACKUP_FORMAT.format(LocalDateTime.now()) + ".json");
                // REPLACE_EXISTING lets an older backup with the same timestamped name be
                // overwritten instead of making the move throw.
                Files.move(RULES_PATH, backupPath, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.warn("[wild_battle_api] Backed up broken rule config to {}", backupPath);
            }
        } catch (Exception backupError) {
            LOGGER.error("[wild_battle_api] Failed backing up broken rule config", backupError);
        }
    }

    /**
     * Saves the current normalized config to the main rules file.
     */
    public static synchronized void save() {
        // Errors are logged and swallowed, so callers such as exportRulesSnapshot() cannot tell
        // from this call that the write failed.
        try {
            ensureParentDirectory();
            try (Writer writer = Files.newBufferedWriter(RULES_PATH, StandardCharsets.UTF_8)) {
                writer.write(RULES_FILE_HEADER);
                // Serializes the object that normalize() returns, so the file always holds the
                // normalized form.
                GSON.toJson(config.normalize(), writer);
            }
        } catch (Exception e) {
            LOGGER.error("[wild_battle_api] Failed writing rule config {}", RULES_PATH, e);
        }
    }

    /**
     * Returns the current in-memory rules config.
     */
    public static WildBattleAIRulesConfig get() {
        // May be a config that a concurrent load() is about to replace, so callers should read it
        // once and keep the reference.
        return config;
    }

    /**
     * Reloads the rules config from disk.
     */
    public static synchronized void reloadFromDisk() {
        // Same path as load(): a broken file is moved aside and the defaults are written back.
        load();
    }

    /**
     * Writes the current normalized config to the export path.
     *
     * @return the export file path
     */
    public static synchronized Path exportRulesSnapshot() throws IOException {
        ensureParentDirectory();
        // Rewrites the main file from memory first, so the export contains the header and the
        // current normalized rules, not whatever was last edited on disk.
        save();
        Files.copy(RULES_PATH, EXPORT_PATH, StandardCopyOption.REPLACE_EXISTING);
        return EXPORT_PATH;
    }

    /**
     * Imports the import file into the main rules file and reloads it.
     *
     * @return the main rules file path
     */
    public static synchronized Path importRulesSnapshot() throws IOException {
        ensureParentDirectory();
        if (!Files.exists(IMPORT_PATH)) {
            throw new IOException("Missing import file: " + IMPORT_PATH);
        }

        // Replaces the main file outright; if the imported content cannot be read, load() then
        // moves it aside as broken and writes the defaults.
        Files.copy(IMPORT_PATH, RULES_PATH, StandardCopyOption.REPLACE_EXISTING);
        load();
        return RULES_PATH;
    }

    /**
     * Counts how many enabled and usable rules are currently active.
     */
    public static int getActiveRuleCount() {
        // Reads the volatile field once so the count comes from a single config, even if load()
        // replaces it during the loop.
        WildBattleAIRulesConfig current = config;
        if (current == null || current.rules == null) {
            return 0;
        }

        int count = 0;
        for (WildBattleAIRulesConfig.RuleEntry rule : current.rules) {
            // Counts the same enabled-with-action rules that resolve() would consider, whether or
            // not their match criteria or action can succeed.
            if (rule != null && rule.enabled && rule.hasAction()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Resolves the first matching rule for this encounter.
     *
     * @param context current wild battle context
     * @return the built Battle AI instance, or {@code null} when no rule matched
     */
    @Nullable
    public static BattleAI resolve(@NotNull WildAIContext context) {
        // Single read of the volatile field, so every rule in this call comes from one config even
        // when load() runs concurrently.
        WildBattleAIRulesConfig current = config;
        if (current == null || !current.enabled || current.rules == null || current.rules.isEmpty()) {
            return null;
        }

        // Built once per call, so every rule is checked against the same encounter values.
        EncounterSnapshot snapshot = EncounterSnapshot.from(context);
        // Rules are tried in stored list order, and the first rule with a non-null AI wins.
        for (WildBattleAIRulesConfig.RuleEntry rule : current.rules) {
            if (rule == null || !rule.enabled || !rule.hasAction() || !matches(rule.match, snapshot)) {
                continue;
            }

            BattleAI resolved = createRuleAI(rule, context);
            // A matching rule whose action cannot be built (unknown preset, refused provider id,
            // or a provider that returns null) does not stop the search; the next rule is tried.
            if (resolved != null) {
                return resolved;
            }
        }

        return null;
    }

    @Nullable
    private static BattleAI createRuleAI(WildBattleAIRulesConfig.RuleEntry rule, WildAIContext context) {
        // Returning null here lets resolve() move on to the next rule.
        WildBattleAIRulesConfig.RuleAction action = rule.action;
        if (action == null) {
            return null;
        }

        // A rule can point at another registered provider or use the built-in smart strategy.
        if (!action.providerId.isBlank()) {
            // Delegating to this manager's own id would enter the rules engine again from inside a
            // rule, so such a rule is refused.
            if (RULES_PROVIDER_ID.equals(action.providerId)) {
                LOGGER.warn("[wild_battle_api] Rule {} attempted to resolve the rules provider recursively", rule.id());
                return null;
            }
            return WildBattleAIRegistry.resolveById(action.providerId, context);
        }

        WildBattleAPIConfig liveConfig = WildBattleAPIConfigManager.get();
        // Only the exact string "boss" selects the boss profile; any other value, blank included,
        // uses the default profile and strategy.
        boolean useBossProfile = "boss".equals(action.profile);
        WildBattleAIPreset preset = action.preset.isBlank() ? null : WildBattleAIPreset.fromId(action.preset);
        // Covers a non-blank preset id that fromId cannot resolve; a blank preset instead takes
        // the settings from the live config below.
        if (!action.preset.isBlank() && preset == null) {
            LOGGER.warn("[wild_battle_api] Rule {} referenced unknown preset {}", rule.id(), action.preset);
            return null;
        }

        WildBattleAPIConfig.AISettings settings;
        // With a preset, both profiles come from the preset; without one, they come from the live
        // API config, so its current default or boss settings apply.
        if (preset != null) {
            settings = useBossProfile
                    ? preset.bossProfileCopy()
                    : preset.defaultProfileCopy();
        } else {
            settings = useBossProfile
                    ? liveConfig.getBossProfile().copy()
                    : liveConfig.getDefaultProfile().copy();
        }

        // The debug flags always come from the live config, even when a preset provides the
        // settings.
        return new SmartWildBattleAI(
                useBossProfile ? SmartWildBattleAI.StrategyProfile.BOSS : SmartWildBattleAI.StrategyProfile.DEFAULT,
                settings,
                liveConfig.debugLogMoveScoring,
                liveConfig.debugExplainTopChoices
        );
    }

    private static boolean matches(@Nullable WildBattleAIRulesConfig.MatchCriteria match, EncounterSnapshot snapshot) {
        // A rule with no match block matches every encounter.
        if (match == null) {
            return true;
        }

        // Species uses exact matching.
        if (!match.species.isEmpty() && !match.species.contains(snapshot.speciesKey)) {
            return false;
        }

        // All listed aspects are required.
        if (!match.aspects.isEmpty() && !snapshot.aspects.containsAll(match.aspects)) {
            return false;
        }

        // A negative bound turns the check off. With minLevel 20 and maxLevel -1, a level-15
        // Pokemon fails and a level-90 one passes; when no Pokemon was found the snapshot level is
        // -1, so any minLevel of 0 or more rejects it.
        if (match.minLevel >= 0 && snapshot.level < match.minLevel) {
            return false;
        }

        if (match.maxLevel >= 0 && snapshot.level > match.maxLevel) {
            return false;
        }

        // timeOfDay, weather and biomeIds accept any one listed value, while aspects,
        // encounterTags and biomeTags require every listed value to be present.
        if (!match.timeOfDay.isEmpty() && !match.timeOfDay.contains(snapshot.timeOfDay)) {
            return false;
        }

        if (!match.weather.isEmpty() && !match.weather.contains(snapshot.weather)) {
            return false;
        }

        if (!match.encounterTags.isEmpty() && !snapshot.encounterTags.containsAll(match.encounterTags)) {
            return false;
        }

        // When no biome could be resolved the snapshot's biomeId is "", so a rule with a non-empty
        // biomeIds list fails unless it lists "".
        if (!match.biomeIds.isEmpty() && !match.biomeIds.contains(snapshot.biomeId)) {
            return false;
        }

        if (!match.biomeTags.isEmpty() && !snapshot.biomeTags.containsAll(match.biomeTags)) {
            return false;
        }

        return true;
    }

    /**
     * Shared by load, save, export and import, because all four paths sit in the same directory as
     * RULES_PATH.
     */
    private static void ensureParentDirectory() throws IOException {
        Path parent = RULES_PATH.getParent();
        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }
    }

    /**
     * Encounter values computed once per resolve() call; the sets are unmodifiable copies, and a
     * missing value is "" or -1 rather than null.
     */
    private static final class EncounterSnapshot {
        private final String speciesKey;
        private final int level;
        private final Set<String> aspects;
        private final String biomeId;
        private final Set<String> biomeTags;
        private final String timeOfDay;
        private final String weather;
        private final Set<String> encounterTags;

        private EncounterSnapshot(String speciesKey, int level, Set<String> aspects, String biomeId, Set<String> biomeTags,
                           String timeOfDay, String weather, Set<String> encounterTags) {
            this.speciesKey = speciesKey;
            this.level = level;
            this.aspects = aspects;
            this.biomeId = biomeId;
            this.biomeTags = biomeTags;
            this.timeOfDay = timeOfDay;
            this.weather = weather;
            this.encounterTags = encounterTags;
        }

        private static EncounterSnapshot from(WildAIContext context) {
            // A null Pokemon leaves speciesKey "", level -1 and no aspects, so only rules without
            // species, aspect or level constraints can match.
            Pokemon pokemon = WildBattleSpecialEncounterHooks.resolvePrimaryPokemon(context);

            class_3218 level = WildBattleSpecialEncounterHooks.resolveServerLevel(context);
            class_2338 pos = resolveBlockPos(context);

            class_6880<class_1959> biomeHolder =
                    (level != null && pos != null) ? level.method_23753(pos) : null;

            Set<String> aspects = new HashSet<>();

            String speciesKey = "";
            int pokemonLevel = -1;

            if (pokemon != null) {
                pokemonLevel = pokemon.getLevel();

                if (pokemon.getSpecies() != null && pokemon.getSpecies().getName() != null) {
                    // Lower-cased and trimmed, so a species named " Gengar " is keyed as "gengar".
                    speciesKey = normalizeValue(pokemon.getSpecies().getName());
                }

                if (pokemon.getAspects() != null) {
                    for (String aspect : pokemon.getAspects()) {
                        String normalizedAspect = normalizeValue(aspect);
                        // Aspects that normalize to "" are dropped, so a blank aspect can never
                        // satisfy a rule.
                        if (!normalizedAspect.isBlank()) {
                            aspects.add(normalizedAspect);
                        }
                    }
                }
            }

            String biomeId = "";
            Set<String> biomeTags = new HashSet<>();

            if (biomeHolder != null) {
                biomeId = biomeHolder.method_40230()
                        .map(key -> normalizeValue(key.method_29177().toString()))
                        .orElse("");
            }

            // Only the biome tags referenced by some rule are checked against the biome.
            WildBattleAIRulesConfig currentConfig = get();
            if (biomeHolder != null && currentConfig != null && currentConfig.rules != null) {
                Set<String> requestedTags = new HashSet<>();
                for (WildBattleAIRulesConfig.RuleEntry rule : currentConfig.rules) {
                    if (rule != null && rule.match != null && rule.match.biomeTags != null) {
                        requestedTags.addAll(rule.match.biomeTags);
                    }
                }

                for (String requestedTag : requestedTags) {
                    class_2960 tagId = class_2960.method_12829(requestedTag);
                    // A tag string that cannot be turned into an id yields null and is skipped, so
                    // a rule requiring it can never match.
                    if (tagId == null) continue;

                    class_6862<class_1959> key =
                            class_6862.method_40092(class_7924.field_41236, tagId);

                    if (biomeHolder.method_40220(key)) {
                        // Stored as the id's toString() in lower case; a rule's tag string must
                        // equal that form for containsAll in matches() to succeed.
                        biomeTags.add(tagId.toString().toLowerCase(Locale.ROOT));
                    }
                }
            }

            return new EncounterSnapshot(
                    speciesKey,
                    pokemonLevel,
                    Set.copyOf(aspects),
                    biomeId,
                    Set.copyOf(biomeTags),
                    resolveTimeOfDay(level),
                    resolveWeather(level),
                    Set.copyOf(WildBattleSpecialEncounterHooks.collectEncounterTags(context))
            );
        }

        @Nullable
        private static class_2338 resolveBlockPos(WildAIContext context) {
            // The position of the active battle Pokemon's entity is preferred; otherwise the first
            // Pokemon in the list that has an entity is used.
            if (context.getActiveBattlePokemon() != null
                    && context.getActiveBattlePokemon().getBattlePokemon() != null
                    && context.getActiveBattlePokemon().getBattlePokemon().getEntity() != null) {
                return context.getActiveBattlePokemon().getBattlePokemon().getEntity().method_24515();
            }

            if (context.getPokemonList() != null) {
                for (BattlePokemon battlePokemon : context.getPokemonList()) {
                    if (battlePokemon != null && battlePokemon.getEntity() != null) {
                        return battlePokemon.getEntity().method_24515();
                    }
                }
            }

            // Without a position no biome is looked up, and all biome criteria fail.
            return null;
        }

        private static String resolveTimeOfDay(@Nullable class_3218 level) {
            if (level == null) {
                return "";
            }

            // The modulo keeps only the time within one day cycle: 25500 becomes 1500, which is
            // "day", and 12500 is "dusk". A negative remainder matches none of the first three
            // ranges and gives "night".
            long time = level.method_8532() % 24000L;
            if (time >= 0 && time < 1000) {
                return "dawn";
            }
            if (time >= 1000 && time < 12000) {
                return "day";
            }
            if (time >= 12000 && time < 13000) {
                return "dusk";
            }
            return "night";
        }

        private static String resolveWeather(@Nullable class_3218 level) {
            if (level == null) {
                return "";
            }

            // The first check wins, so when both calls return true the weather is "thunder", not
            // "raining".
            if (level.method_8546()) {
                return "thunder";
            }
            if (level.method_8419()) {
                return "raining";
            }
            return "clear";
        }
    }

    private static String normalizeValue(String value) {
        // Both null and whitespace-only input become "", so callers never get null back.
        return value == null || value.isBlank() ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
