/*
 * Holds a list of rules that map encounter conditions to an AI provider, preset or profile, and
 * cleans that list in place. normalize replaces missing match and action objects, trims and
 * lower-cases strings, drops blank list entries, swaps inverted level bounds and fills blank ids.
 * It then removes null and action-less rules and sorts the rest. defaultConfig builds three
 * disabled example rules and runs them through the same path.
 */
package com.github.ralvivel.wildbattleapi.rule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class WildBattleAIRulesConfig {
    public boolean enabled = true;
    public List<RuleEntry> rules = new ArrayList<>();

    /**
     * After normalize the examples sort by priority 200, 120, 40, which is also the order they are
     * added in.
     */
    public static WildBattleAIRulesConfig defaultConfig() {
        WildBattleAIRulesConfig config = new WildBattleAIRulesConfig();
        config.rules.add(exampleBattleTowerBossRule());
        config.rules.add(exampleOutbreakSpeciesRule());
        config.rules.add(exampleNightRainRule());
        return config.normalize();
    }

    public WildBattleAIRulesConfig normalize() {
        if (this.rules == null) {
            this.rules = new ArrayList<>();
        }
        // The counter advances for every non-null rule, not only for renamed ones. With [a, blank,
        // null, blank], the two blanks become rule_2 and rule_3.
        int generatedIndex = 1;
        for (RuleEntry rule : this.rules) {
            if (rule == null) {
                continue;
            }
            rule.normalize();
            if (rule.id == null || rule.id.isBlank()) {
                rule.id = "rule_" + generatedIndex;
            }
            generatedIndex++;
        }
        // Removal comes after id generation, so a rule dropped here has still used up an index.
        this.rules.removeIf(rule -> rule == null || !rule.hasAction());
        // Highest priority comes first, and ties fall back to id in natural String order. Every
        // surviving rule passed the blank-id check above, so id is never null when the comparator
        // reads it.
        this.rules.sort(Comparator.comparingInt(RuleEntry::priority).reversed().thenComparing(RuleEntry::id));
        return this;
    }

    public static final class RuleEntry {
        public String id = "";
        public boolean enabled = true;
        public int priority = 0;
        public MatchCriteria match = new MatchCriteria();
        public RuleAction action = new RuleAction();

        /**
         * Afterwards match and action are non-null. The id is only trimmed, not lower-cased, and a
         * null id stays null for the caller to fill.
         */
        public void normalize() {
            if (this.match == null) {
                this.match = new MatchCriteria();
            }
            if (this.action == null) {
                this.action = new RuleAction();
            }
            this.match.normalize();
            this.action.normalize();
            if (this.id != null) {
                this.id = this.id.trim();
            }
        }

        public boolean hasAction() {
            return this.action != null && this.action.isValid();
        }

        public String id() {
            return this.id;
        }

        public int priority() {
            return this.priority;
        }
    }

    public static final class MatchCriteria {
        public List<String> species = new ArrayList<>();
        public List<String> aspects = new ArrayList<>();
        public List<String> biomeIds = new ArrayList<>();
        public List<String> biomeTags = new ArrayList<>();
        public List<String> timeOfDay = new ArrayList<>();
        public List<String> weather = new ArrayList<>();
        public List<String> encounterTags = new ArrayList<>();
        /**
         * Both bounds default to -1. normalize compares them only when both are zero or more.
         */
        public int minLevel = -1;
        public int maxLevel = -1;

        public void normalize() {
            this.species = normalizeList(this.species);
            this.aspects = normalizeList(this.aspects);
            this.biomeIds = normalizeList(this.biomeIds);
            this.biomeTags = normalizeList(this.biomeTags);
            this.timeOfDay = normalizeList(this.timeOfDay);
            this.weather = normalizeList(this.weather);
            this.encounterTags = normalizeList(this.encounterTags);

            // Example: min 50 and max 10 become 10 and 50, while min -1 with max 10 is left as is.
            if (this.maxLevel >= 0 && this.minLevel >= 0 && this.maxLevel < this.minLevel) {
                int swap = this.minLevel;
                this.minLevel = this.maxLevel;
                this.maxLevel = swap;
            }
        }
    }

    public static final class RuleAction {
        public String providerId = "";
        public String preset = "";
        public String profile = "";

        /**
         * Null becomes the empty string here, so isValid can call isBlank without a null check.
         */
        public void normalize() {
            this.providerId = normalizeValue(this.providerId);
            this.preset = normalizeValue(this.preset);
            this.profile = normalizeValue(this.profile);
        }

        /**
         * At least one of the three values must be non-blank for a rule to survive normalize. It
         * expects normalize to have run first, so the fields are non-null.
         */
        public boolean isValid() {
            return !this.providerId.isBlank() || !this.preset.isBlank() || !this.profile.isBlank();
        }
    }

    /**
     * This always returns a fresh list. Order and duplicates are kept, and only entries that are
     * blank after trimming are dropped. Example: [" Gengar ", "", null] becomes ["gengar"].
     */
    private static List<String> normalizeList(List<String> values) {
        List<String> normalized = new ArrayList<>();
        if (values == null) {
            return normalized;
        }
        for (String value : values) {
            String normalizedValue = normalizeValue(value);
            if (!normalizedValue.isBlank()) {
                normalized.add(normalizedValue);
            }
        }
        return normalized;
    }

    private static String normalizeValue(String value) {
        if (value == null) {
            return "";
        }
        // Locale.ROOT keeps lower-casing independent of the JVM default locale, so the same input
        // gives the same key on every machine.
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The example rules are disabled and only show the format. Their values are already
     * lower-case, so normalize leaves them unchanged.
     */
    private static RuleEntry exampleBattleTowerBossRule() {
        RuleEntry rule = new RuleEntry();
        rule.id = "example_battle_tower_boss_mode";
        rule.enabled = false;
        rule.priority = 200;
        rule.match.encounterTags.add("battle_tower_boss");
        rule.action.profile = "boss";
        return rule;
    }

    private static RuleEntry exampleOutbreakSpeciesRule() {
        RuleEntry rule = new RuleEntry();
        rule.id = "example_outbreak_species_override";
        rule.enabled = false;
        rule.priority = 120;
        rule.match.species.add("gengar");
        rule.match.encounterTags.add("outbreak");
        rule.action.preset = "hard";
        return rule;
    }

    private static RuleEntry exampleNightRainRule() {
        RuleEntry rule = new RuleEntry();
        rule.id = "example_night_rain_overworld";
        rule.enabled = false;
        rule.priority = 40;
        rule.match.biomeTags.add("minecraft:is_overworld");
        rule.match.timeOfDay.add("night");
        rule.match.weather.add("raining");
        rule.action.preset = "medium";
        return rule;
    }
}
