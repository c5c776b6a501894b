/*
 * Tests the mod's smart wild AI end to end: battles start through Cobblemon's BattleRegistry,
 * requestChoices makes the wild actor answer, and the first response is checked. The test Pokémon
 * all have equal base stats, so move type, STAB, immunity and hit count decide the choice.
 * Settings are changed through the config and rules managers. Deleting both files and reloading
 * before and after each test keeps presets, debug flags and rules from carrying over. Debug output
 * is read by capturing System.err.
 */
package com.github.ralvivel.wildbattleapi.impl.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;
import com.github.ralvivel.wildbattleapi.config.WildBattleAIPreset;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.rule.WildBattleAIRulesManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The smart wild AI as the mod picks it: battles start through Cobblemon's registry, so the mod's
 * delegating AI asks the mod's providers on each choice. Each test starts and ends with the default
 * config and rules files (hard preset, no enabled rule).
 */
class SmartWildBattleAITest {
    /** The wild Pokémon's own AI, kept by the mod as fallback, would answer this. */
    private static final ShowdownActionResponse ORIGINAL_ANSWER = new MoveActionResponse("splash", null, null);

    @BeforeAll
    static void initModAndMoves() {
        // init registers the mod's providers, and the moves are registered by name so
        // Moves.getByName in pokemon() can find them.
        WildBattleAPIMod.init();
        DamageCategories categories = DamageCategories.INSTANCE;
        Moves.register(new MoveTemplate("thunderbolt", ElementalTypes.ELECTRIC, categories.getSPECIAL(),
            90, 100, 15, 0, MoveTarget.normal, 10));
        Moves.register(new MoveTemplate("flamethrower", ElementalTypes.FIRE, categories.getSPECIAL(),
            90, 100, 15, 0, MoveTarget.normal, 10));
        Moves.register(new MoveTemplate("populationbomb", ElementalTypes.NORMAL, categories.getPHYSICAL(),
            20, 90, 10, 0, MoveTarget.normal));
        Moves.register(new MoveTemplate("tackle", ElementalTypes.NORMAL, categories.getPHYSICAL(),
            40, 100, 35, 0, MoveTarget.normal));
    }

    /**
     * Running both before and after each test resets presets, debug flags and rules that a test
     * changed, since loading with no files writes the defaults.
     */
    @BeforeEach
    @AfterEach
    void defaultConfigAndRules() throws IOException {
        Files.deleteIfExists(Path.of("config", "wild_battle_api.json"));
        Files.deleteIfExists(Path.of("config", "wild_battle_api_rules.json"));
        WildBattleAPIConfigManager.load();
        WildBattleAIRulesManager.load();
    }

    private static Pokemon pokemon(String species, ElementalType type, String... moves) {
        // All six base stats are 80 and the level is 50, so stat differences cannot sway which
        // move scores highest.
        Pokemon pokemon = new Pokemon(new Species(species, type, null, Map.of(Stats.HP, 80, Stats.ATTACK, 80,
            Stats.DEFENCE, 80, Stats.SPECIAL_ATTACK, 80, Stats.SPECIAL_DEFENCE, 80, Stats.SPEED, 80), 300), 50);
        for (String move : moves) {
            pokemon.getMoveSet().add(Moves.getByName(move).create());
        }
        return pokemon;
    }

    /** A Fire-type wild attacker: Flamethrower has STAB, so only type effectiveness makes Thunderbolt better. */
    private static Pokemon attacker(String species) {
        return pokemon(species, ElementalTypes.FIRE, "thunderbolt", "flamethrower");
    }

    /** The player's Water-type target. */
    private static Pokemon vaporeon() {
        return pokemon("vaporeon", ElementalTypes.WATER);
    }

    private static ShowdownActionResponse choice(Pokemon wildPokemon, Pokemon target) {
        return choice(wildPokemon, target, false);
    }

    /** Starts a battle of the wild Pokémon against a player's target and returns the wild side's answer. */
    private static ShowdownActionResponse choice(Pokemon wildPokemon, Pokemon target, boolean faintAfterStart) {
        PokemonBattleActor wild = new PokemonBattleActor(UUID.randomUUID(), new BattlePokemon(wildPokemon),
            (active, battle, side, moveset, forceSwitch) -> ORIGINAL_ANSWER);
        PlayerBattleActor player = new PlayerBattleActor(UUID.randomUUID(), List.of(new BattlePokemon(target)));
        // Starting the battle through the registry is what gets the mod's delegating AI wrapped
        // around the wild actor's own AI.
        PokemonBattle battle = BattleRegistry.startBattle(new BattleSide(player), new BattleSide(wild));
        if (faintAfterStart) {
            // Sent out, then fainted: the request is a forced switch.
            wildPokemon.setCurrentHealth(0);
        }
        battle.requestChoices();
        // requestChoices has every actor answer, and the wild actor's first recorded response is
        // the one under test.
        return wild.getResponses().getFirst();
    }

    private static String stderrOf(Runnable action) {
        PrintStream stderr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The replacement stream flushes automatically, and the finally block restores the real
        // stderr even if the action throws.
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(stderr);
        }
        return captured.toString();
    }

    @Test
    void picksTheSuperEffectiveMoveButNotIntoAnImmunity() {
        // Thunderbolt is super effective on the Water target, so it beats the Fire STAB move; p1a
        // is the player's active slot.
        assertEquals("move thunderbolt p1a", choice(attacker("magmar"), vaporeon()).toShowdownString());

        // Extreme never makes the immune-move mistake. Volt Absorb makes the Water-type immune to
        // Electric, so the resisted Fire move is the one left.
        WildBattleAPIConfigManager.applyWildPreset(WildBattleAIPreset.EXTREME);
        assertEquals(0.0, WildBattleAPIConfigManager.get().getDefaultProfile().immuneMoveMistakeChance);
        Pokemon absorber = pokemon("lanturn", ElementalTypes.WATER);
        absorber.setAbility(new Ability("voltabsorb"));
        assertEquals("move flamethrower p1a", choice(attacker("magmar"), absorber).toShowdownString());
    }

    @Test
    void populationBombCountsItsHits() {
        Pokemon maushold = pokemon("maushold", ElementalTypes.NORMAL, "tackle", "populationbomb");
        // Population Bomb has 20 power against Tackle's 40, so it wins only if its several hits
        // are counted.
        assertEquals("move populationbomb p1a", choice(maushold, vaporeon()).toShowdownString());
    }

    @Test
    void strugglesWithNoUsableMoveAndPassesOnAForcedSwitch() {
        Pokemon outOfPp = attacker("magmar");
        // Every move is set to 0 PP, so no move can be chosen and the AI struggles, with no
        // target.
        outOfPp.getMoveSet().getMoves().forEach(move -> move.setCurrentPp(0));
        assertEquals("move struggle", choice(outOfPp, vaporeon()).toShowdownString());

        // The wild side has no other Pokémon, so the forced switch after fainting can only be
        // answered with a pass.
        assertSame(PassActionResponse.INSTANCE, choice(attacker("magmar"), vaporeon(), true));
    }

    @Test
    void debugLogsShowTheScoreBreakdownAndTheTopChoices() {
        WildBattleAPIConfigManager.setDebugMoveScoring(true);
        // Both debug flags are reset by the reload after the test.
        WildBattleAPIConfigManager.setDebugExplainTopChoices(true);

        String log = stderrOf(() -> choice(attacker("magmar"), vaporeon()));

        assertTrue(log.contains("score-breakdown"), log);
        assertTrue(log.contains("score-candidate move=thunderbolt target=p1a")
            && log.contains("score-candidate move=flamethrower target=p1a"), log);
        // The first explain line for the DEFAULT profile has to name both candidate moves on the
        // player's slot.
        String explain = log.lines().filter(line -> line.contains("ai-explain profile=DEFAULT")).findFirst().orElse("");
        assertTrue(explain.contains("thunderbolt@p1a") && explain.contains("flamethrower@p1a"), log);
    }

    @Test
    void aRuleNamingTheBossProfileGivesTheBossAI() throws IOException {
        Files.writeString(Path.of("config", "wild_battle_api_rules.json"), """
            {"rules": [{"id": "boss_magmar", "match": {"species": ["magmar"]}, "action": {"profile": "boss"}}]}
            """);
        // The rules file is written after the @BeforeEach load, so it is reloaded before use.
        WildBattleAIRulesManager.reloadFromDisk();
        WildBattleAPIConfigManager.setDebugExplainTopChoices(true);

        String log = stderrOf(() -> choice(attacker("magmar"), vaporeon()));

        // The rule matches Magmar by species, so the explain line reports the BOSS profile instead
        // of DEFAULT.
        assertTrue(log.contains("ai-explain profile=BOSS"), log);
    }
}
