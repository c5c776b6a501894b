/*
 * Tests how the rules manager reads, writes and repairs the rules file in ./config, and how the
 * rules provider turns the first matching rule into an AI. Setup writes a live config, registers
 * three moves and builds one fixed encounter and battle. Each test then writes a rules file,
 * reloads it from disk, resolves an AI by the rules provider's id and reads the move that AI
 * chooses to tell which profile scored it. Teardown deletes the config directory and reloads both
 * managers, so no file, provider or setting carries into the next test.
 */
package com.github.ralvivel.wildbattleapi.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;
import com.github.ralvivel.wildbattleapi.api.WildAIContext;
import com.github.ralvivel.wildbattleapi.api.WildBattleAIRegistry;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.impl.ai.SmartWildBattleAI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules file under ./config as a user writes it, resolved through the rules provider the mod
 * registers. The encounter: a level 30 Electric wild Pokémon in an overworld plains biome at night
 * in rain, against a Rock Pokémon.
 *
 * <p>Which profile an AI scores with shows in its choice among three moves: the rule presets pick
 * the super-effective Brick Break; the live config (written here) gives its default profile a huge
 * priority bonus (Quick Attack) and its boss profile a huge STAB bonus (Thunder Shock).
 */
class WildBattleAIRulesManagerTest {
    /**
     * Both managers read and write here, relative to the working directory.
     */
    private static final Path CONFIG_DIR = Path.of("config");
    private static final Path RULES_FILE = CONFIG_DIR.resolve("wild_battle_api_rules.json");
    private static final String PRESET_MOVE = "brickbreak";
    private static final String LIVE_DEFAULT_MOVE = "quickattack";
    private static final String LIVE_BOSS_MOVE = "thundershock";
    /**
     * Registered by the provider test and unregistered after every test.
     */
    private static final String TARGET_PROVIDER = "wbtest:rule_target";

    private class_3218 world;
    private PokemonBattleActor wild;
    private PokemonBattle battle;
    private ShowdownMoveset moveset;
    private WildAIContext context;

    @BeforeEach
    void encounterAndLiveConfig() throws IOException {
        // Registers the rules provider that rulesAI resolves by its id.
        WildBattleAPIMod.init();
        // Clears files and backups from earlier tests; the broken-file test counts exactly one
        // backup, so a leftover backup would fail it.
        deleteConfigDir();
        Files.createDirectories(CONFIG_DIR);
        // Bonuses of 1000 outweigh every other score, so the live default profile always picks the
        // priority move and the live boss profile always picks the same-type move.
        Files.writeString(CONFIG_DIR.resolve("wild_battle_api.json"), """
            {"defaultProfile": {"priorityBaseBonus": 1000.0}, "bossProfile": {"stabBonus": 1000.0}}
            """);
        WildBattleAPIConfigManager.load();
        WildBattleAIRulesManager.load();

        var physical = DamageCategories.INSTANCE.getPHYSICAL();
        // Quick Attack is the priority move that the live default profile's bonus rewards.
        Moves.register(new MoveTemplate("quickattack", ElementalTypes.NORMAL, physical, 40, 100, 30, 1, MoveTarget.normal));
        // A Fighting move against the Rock target is super-effective, which is why the preset
        // profiles choose it.
        Moves.register(new MoveTemplate("brickbreak", ElementalTypes.FIGHTING, physical, 75, 100, 15, 0, MoveTarget.normal));
        // An Electric move used by an Electric Pokémon, which the live boss profile's same-type
        // bonus rewards.
        Moves.register(new MoveTemplate("thundershock", ElementalTypes.ELECTRIC, DamageCategories.INSTANCE.getSPECIAL(),
            40, 100, 30, 0, MoveTarget.normal, 10));

        class_5321<class_1959> plains = class_5321.method_29179(class_7924.field_41236, class_2960.method_12829("minecraft:plains"));
        class_6862<class_1959> overworld = class_6862.method_40092(class_7924.field_41236, class_2960.method_12829("minecraft:is_overworld"));
        // The plains key and the overworld tag are what the biomeIds and biomeTags criteria are
        // tested against.
        world = new class_3218(new class_6880<>(plains, Set.of(overworld)));
        // 24000 * 3 + 18000 = 90000, which is 18000 into the fourth day: night.
        world.setTimeOfDay(24000L * 3 + 18000);
        // Rain without thunder: this matches "raining" and not "clear", while (true, true) later
        // matches "thunder".
        world.setWeather(true, false);

        // Level 30 is the only level for which the minLevel 30 and maxLevel 30 check passes; 31
        // and 29 both fail.
        Pokemon wildPokemon = new Pokemon(new Species("Pikachu", ElementalTypes.ELECTRIC, null, Map.of(Stats.HP, 35,
            Stats.ATTACK, 90, Stats.DEFENCE, 40, Stats.SPECIAL_ATTACK, 50, Stats.SPECIAL_DEFENCE, 50, Stats.SPEED, 90), 60), 30);
        for (String move : List.of(LIVE_DEFAULT_MOVE, PRESET_MOVE, LIVE_BOSS_MOVE)) {
            wildPokemon.getMoveSet().add(Moves.getByName(move).create());
        }
        // Places the wild Pokémon in the world built above.
        new PokemonEntity(world, new class_2338(0, 64, 0), wildPokemon);
        Pokemon target = new Pokemon(new Species("Sudowoodo", ElementalTypes.ROCK, null, Map.of(Stats.HP, 70,
            Stats.ATTACK, 100, Stats.DEFENCE, 115, Stats.SPECIAL_ATTACK, 30, Stats.SPECIAL_DEFENCE, 65, Stats.SPEED, 30), 380), 40);

        // The actor's own AI only passes; the tests call choose on the AIs they resolve, never on
        // this one.
        wild = new PokemonBattleActor(UUID.randomUUID(), new BattlePokemon(wildPokemon), (a, b, s, m, f) -> PassActionResponse.INSTANCE);
        PlayerBattleActor player = new PlayerBattleActor(UUID.randomUUID(), List.of(new BattlePokemon(target)));
        battle = BattleRegistry.startBattle(new BattleSide(player), new BattleSide(wild));
        // The moveset of the first active slot, passed to choose and to the context.
        moveset = ShowdownActionRequest.forActor(wild).getActive().getFirst();
        context = new WildAIContext(wild, wild.getPokemonList(), battle, active(), wild.getSide(), moveset, false);
    }

    @AfterEach
    void restoreDefaults() throws IOException {
        // Removes the provider test's registration so that it cannot answer in later tests.
        WildBattleAIRegistry.unregister(TARGET_PROVIDER);
        deleteConfigDir();
        // Deleting first makes both managers reload their defaults for the next test.
        WildBattleAIRulesManager.load();
        WildBattleAPIConfigManager.load();
    }

    private static void deleteConfigDir() throws IOException {
        if (!Files.exists(CONFIG_DIR)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(CONFIG_DIR)) {
            // Reverse order deletes children before their directory, because deleting a directory
            // that still has entries throws.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    private ActiveBattlePokemon active() {
        return wild.getActivePokemon().getFirst();
    }

    /** Writes the rules file as a user would, with a comment line, and reloads it. */
    private static void writeRules(String... rules) throws IOException {
        // The leading comment line checks that the reader accepts a comment line before the JSON.
        Files.writeString(RULES_FILE, "// my rules\n{\"rules\": [" + String.join(",", rules) + "]}\n");
        // Re-reads the file written above, so the next resolution sees these rules.
        WildBattleAIRulesManager.reloadFromDisk();
    }

    private BattleAI rulesAI() {
        // Null when no enabled rule matches or when the matching rule builds nothing.
        return WildBattleAIRegistry.resolveById(WildBattleAPIMod.RULES_PROVIDER_ID, context);
    }

    private String chosenMove(BattleAI ai) {
        // The cast assumes a move answer; an AI that passes would throw a ClassCastException here.
        return ((MoveActionResponse) ai.choose(active(), battle, wild.getSide(), moveset, false)).getMoveName();
    }

    /** Whether one enabled rule with this match (JSON) gives an AI for the encounter. */
    private boolean matches(String match) throws IOException {
        // The action always builds an AI, so a non-null result means the match alone passed.
        writeRules("{\"id\": \"only\", \"match\": " + match + ", \"action\": {\"preset\": \"hard\"}}");
        return rulesAI() != null;
    }

    @Test
    void rulesFileIsWrittenWithHeaderAndDisabledExamplesThenReadBackAfterEditing() throws IOException {
        Files.deleteIfExists(RULES_FILE);
        // With no file present, reloading writes the default file: a header and three examples,
        // none of them enabled.
        WildBattleAIRulesManager.reloadFromDisk();

        String written = Files.readString(RULES_FILE);
        assertTrue(written.startsWith("// Wild Battle API rules\n"));
        assertEquals(List.of("example_battle_tower_boss_mode", "example_outbreak_species_override", "example_night_rain_overworld"),
            WildBattleAIRulesManager.get().rules.stream().map(WildBattleAIRulesConfig.RuleEntry::id).toList());
        assertTrue(WildBattleAIRulesManager.get().rules.stream().noneMatch(rule -> rule.enabled));
        assertNull(rulesAI(), "disabled examples match nothing");

        // The user enables the night-rain example in the written file, its header kept.
        String edited = written.replaceFirst("(\"id\": \"example_night_rain_overworld\",\\s*\"enabled\": )false", "$1true");
        assertTrue(edited.startsWith("// Wild Battle API rules\n") && !edited.equals(written));
        Files.writeString(RULES_FILE, edited);
        WildBattleAIRulesManager.reloadFromDisk();

        // Night, raining, an overworld biome: the example gives its preset (medium), not the live profile.
        BattleAI ai = rulesAI();
        assertInstanceOf(SmartWildBattleAI.class, ai);
        // Night, rain and an overworld biome all hold, so the example's preset profile picks Brick
        // Break instead of the live Quick Attack.
        assertEquals(PRESET_MOVE, chosenMove(ai));
    }

    @Test
    void ruleActionGivesItsProfileOrPreset() throws IOException {
        // Resolving through every provider with no enabled rule falls back to the smart AI with
        // the live default profile.
        assertEquals(LIVE_DEFAULT_MOVE, chosenMove(WildBattleAIRegistry.resolve(context)), "no rule: the default smart AI");

        writeRules("{\"id\": \"boss\", \"action\": {\"profile\": \"boss\"}}");
        // A profile without a preset is taken from the live config.
        assertEquals(LIVE_BOSS_MOVE, chosenMove(rulesAI()), "the live config's boss profile");

        // "Hard" matches despite its capital letter, and its own boss profile replaces the live
        // one.
        writeRules("{\"id\": \"hard_boss\", \"action\": {\"preset\": \"Hard\", \"profile\": \"boss\"}}");
        assertEquals(PRESET_MOVE, chosenMove(rulesAI()), "the preset's own boss profile");

        writeRules("{\"id\": \"unknown\", \"action\": {\"preset\": \"impossible\"}}");
        // An unknown preset gives null instead of falling back to the live profile.
        assertNull(rulesAI(), "an unknown preset builds nothing");
    }

    @Test
    void firstEnabledMatchingRuleByPriorityWins() throws IOException {
        // Rules are tried from the highest priority down: "off" (40) is disabled, "other_species"
        // (30) fails on Pikachu, and "boss" (20) matches before "low" (10) is reached.
        writeRules(
            "{\"id\": \"low\", \"priority\": 10, \"action\": {\"preset\": \"hard\"}}",
            "{\"id\": \"off\", \"enabled\": false, \"priority\": 40, \"action\": {\"preset\": \"hard\"}}",
            "{\"id\": \"other_species\", \"priority\": 30, \"match\": {\"species\": [\"raichu\"]}, \"action\": {\"preset\": \"hard\"}}",
            "{\"id\": \"boss\", \"priority\": 20, \"action\": {\"profile\": \"boss\"}}");
        assertEquals(LIVE_BOSS_MOVE, chosenMove(rulesAI()));

        // The top-level enabled flag switches off every rule, including one that would match
        // anything.
        Files.writeString(RULES_FILE, "{\"enabled\": false, \"rules\": [{\"id\": \"any\", \"action\": {\"profile\": \"boss\"}}]}");
        WildBattleAIRulesManager.reloadFromDisk();
        assertNull(rulesAI(), "rules switched off as a whole");
    }

    @Test
    void matchCriteriaFilterTheEncounter() throws IOException {
        // Species is matched regardless of case, so "PIKACHU" finds Pikachu, and both level bounds
        // are inclusive.
        assertTrue(matches("{\"species\": [\"PIKACHU\"], \"minLevel\": 30, \"maxLevel\": 30, \"timeOfDay\": [\"night\"], "
            + "\"weather\": [\"raining\"], \"biomeIds\": [\"minecraft:plains\"], \"biomeTags\": [\"minecraft:is_overworld\"]}"));
        assertFalse(matches("{\"species\": [\"raichu\"]}"));
        assertFalse(matches("{\"minLevel\": 31}"));
        assertFalse(matches("{\"maxLevel\": 29}"));
        assertFalse(matches("{\"timeOfDay\": [\"day\"]}"));
        assertFalse(matches("{\"weather\": [\"clear\"]}"));
        assertFalse(matches("{\"biomeIds\": [\"minecraft:forest\"]}"));
        assertFalse(matches("{\"biomeTags\": [\"minecraft:is_nether\"]}"));
        // Outbreak tags are never present in this encounter, so this criterion fails.
        assertFalse(matches("{\"encounterTags\": [\"outbreak\"]}"), "no outbreak without the addon");

        // 24000 * 5 + 500 is 500 into a day, which counts as dawn.
        world.setTimeOfDay(24000L * 5 + 500);
        assertTrue(matches("{\"timeOfDay\": [\"dawn\"]}"));
        // 12500 counts as dusk, and setting thunder as well makes the "thunder" weather criterion
        // match.
        world.setTimeOfDay(12500);
        world.setWeather(true, true);
        assertTrue(matches("{\"timeOfDay\": [\"dusk\"], \"weather\": [\"thunder\"]}"));
    }

    @Test
    void providerRuleResolvesThroughTheNamedProviderButNeverTheRulesProvider() throws IOException {
        AtomicInteger calls = new AtomicInteger();
        BattleAI[] answer = {null};
        // The -1000 priority keeps this provider out of ordinary resolution; the counter shows how
        // often the rule reaches it.
        WildBattleAIRegistry.register(TARGET_PROVIDER, -1000, ctx -> {
            calls.incrementAndGet();
            return answer[0];
        });
        writeRules(
            "{\"id\": \"loop\", \"priority\": 20, \"action\": {\"providerId\": \"wild_battle_api:rules\"}}",
            "{\"id\": \"target\", \"priority\": 10, \"action\": {\"providerId\": \"wbtest:rule_target\"}}");

        // The rule naming the rules provider is skipped, not followed back into the rules (which
        // would try the target rule again at every level of the recursion).
        assertNull(rulesAI());
        // The looping rule was skipped and the target provider was asked exactly once, even though
        // it returned null.
        assertEquals(1, calls.get());

        answer[0] = (a, b, s, m, f) -> PassActionResponse.INSTANCE;
        // When the named provider answers, its AI is returned as the same instance, not wrapped.
        assertSame(answer[0], rulesAI());
    }

    @Test
    void brokenRulesFileIsMovedAsideAndTheExamplesWritten() throws IOException {
        writeRules("{\"id\": \"mine\", \"action\": {\"preset\": \"hard\"}}");
        assertNotNull(rulesAI());

        // Truncated JSON that cannot be parsed.
        String broken = "{\"rules\": [ {\"id\": \"mine\", ";
        Files.writeString(RULES_FILE, broken);
        WildBattleAIRulesManager.reloadFromDisk();

        // The replacement examples are all disabled, so the "mine" rule is gone and nothing
        // resolves.
        assertNull(rulesAI());
        assertEquals(3, WildBattleAIRulesManager.get().rules.size());
        assertTrue(Files.readString(RULES_FILE).contains("example_night_rain_overworld"));
        try (Stream<Path> files = Files.list(CONFIG_DIR)) {
            List<Path> backups = files.filter(p -> p.getFileName().toString().startsWith("wild_battle_api_rules.broken-")).toList();
            // The unparsable file is moved aside exactly once under a broken- name, with its
            // content kept as written.
            assertEquals(1, backups.size());
            assertEquals(broken, Files.readString(backups.getFirst()));
        }
    }
}
