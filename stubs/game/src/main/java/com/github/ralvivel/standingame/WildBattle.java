// Stand-in for Cobblemon's wild encounters (the world, the Pokémon and the battle), for running the mod outside the game.
package com.github.ralvivel.standingame;

import battle.tower.battle.BattleTowerManager;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.status.PersistentStatus;
import com.google.gson.Gson;
import cobblemon.outbreaks.outbreak.OutbreakState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * A wild battle from a battle file (see {@code stubs/game/examples/battle.json}): the player's Pokémon against a
 * wild one (whose own AI is {@link RandomBattleAI}) in a world with that biome, time and weather. The battle starts
 * through Cobblemon's battle registry, which fires the battle-start event; the wild actor is then asked for its
 * choice, and its answer printed. The file may mark the battle as a Battle Tower boss battle, or the wild Pokémon
 * as spawned by an outbreak, with the addons' stand-ins.
 */
final class WildBattle {
    private static final Gson GSON = new Gson();
    private static final Map<String, class_1792> ITEMS = new HashMap<>();

    /** The battle file; the names of its fields are the keys of the file's JSON objects. */
    static final class File {
        PokemonSpec player;
        PokemonSpec wild;
        Place place = new Place();
        boolean battleTowerBoss;
        boolean outbreak;
    }

    static final class PokemonSpec {
        String species;
        int level = 50;
        List<String> types;
        /** Base stats by Showdown id (hp, atk, def, spa, spd, spe): the stats follow from them and the level. */
        Map<String, Integer> baseStats = Map.of();
        /** In hectograms. */
        float weight = 100;
        /** Current HP; full when left out. */
        Integer hp;
        /** Showdown name: brn, par, slp, frz, psn, tox. */
        String status;
        String ability;
        String heldItem;
        List<String> aspects = List.of();
        List<MoveSpec> moves = List.of();
    }

    static final class MoveSpec {
        String id;
        String type;
        /** physical, special or status. */
        String category;
        double power;
        /** -1: never misses. */
        double accuracy = 100;
        int pp = 10;
        /** PP left; full when left out. */
        Integer ppLeft;
        int priority;
        /** Showdown's target kind, e.g. normal, self, allAdjacentFoes. */
        String target = "normal";
        double[] effectChances = {};
    }

    static final class Place {
        String biome = "minecraft:plains";
        List<String> biomeTags = List.of();
        /** Ticks, 24000 a day: 6000 is noon, 18000 midnight. */
        long dayTime = 6000;
        boolean raining;
        boolean thundering;
    }

    private WildBattle() {
    }

    static void start(Path path) throws IOException {
        File file = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), File.class);
        class_3218 world = world(file.place);
        Pokemon own = pokemon(file.player);
        Pokemon wild = pokemon(file.wild);
        // The wild Pokémon stands in the world, where the player found it.
        new PokemonEntity(world, new class_2338(0, 64, 0), wild);
        if (file.outbreak) {
            OutbreakState.get(world).addPokemon(wild.getUuid());
        }
        System.out.println("[battle] " + describe(own) + " against wild " + describe(wild) + " in " + file.place.biome
                + " at day time " + file.place.dayTime + (file.place.thundering ? ", thunder" : file.place.raining ? ", rain" : "")
                + (file.battleTowerBoss ? ", Battle Tower boss battle" : "") + (file.outbreak ? ", outbreak Pokémon" : ""));

        PokemonBattleActor wildActor = new PokemonBattleActor(UUID.randomUUID(), new BattlePokemon(wild), new RandomBattleAI());
        PlayerBattleActor playerActor = new PlayerBattleActor(UUID.randomUUID(), List.of(new BattlePokemon(own)));
        PokemonBattle battle = BattleRegistry.startBattle(new BattleSide(playerActor), new BattleSide(wildActor));
        if (file.battleTowerBoss) {
            BattleTowerManager.startBossEncounter(battle.getBattleId());
        }
        System.out.println("[battle] Battle " + battle.getBattleId() + " started; the wild actor's AI: "
                + wildActor.getBattleAI().getClass().getSimpleName());

        battle.requestChoices();
        for (ShowdownActionResponse response : wildActor.getResponses()) {
            System.out.println("[battle] Wild " + wild.getSpecies().getName() + " (" + wildActor.getActivePokemon().getFirst().getPNX()
                    + ") answers: " + response.toShowdownString());
        }
    }

    private static class_3218 world(Place place) {
        class_5321<class_1959> biome = class_5321.method_29179(class_7924.field_41236, class_2960.method_12829(place.biome));
        Set<class_6862<class_1959>> tags = place.biomeTags.stream()
                .map(tag -> class_6862.method_40092(class_7924.field_41236, class_2960.method_12829(tag)))
                .collect(Collectors.toSet());
        class_3218 world = new class_3218(new class_6880<>(biome, tags));
        world.setTimeOfDay(place.dayTime);
        world.setWeather(place.raining || place.thundering, place.thundering);
        return world;
    }

    private static Pokemon pokemon(PokemonSpec spec) {
        Map<Stat, Integer> baseStats = new HashMap<>();
        spec.baseStats.forEach((stat, value) -> baseStats.put(Stats.Companion.getStat(stat), value));
        Species species = new Species(spec.species, type(spec.types.getFirst()),
                spec.types.size() > 1 ? type(spec.types.get(1)) : null, baseStats, spec.weight);
        Pokemon pokemon = new Pokemon(species, spec.level);
        if (spec.hp != null) {
            pokemon.setCurrentHealth(spec.hp);
        }
        if (spec.status != null) {
            pokemon.applyStatus(new PersistentStatus(spec.status));
        }
        if (spec.ability != null) {
            pokemon.setAbility(new Ability(spec.ability));
        }
        // The game's item registry is frozen after startup and refuses new ids; here an id not yet
        // known registers a new item on first use.
        if (spec.heldItem != null) {
            // Items are known by their registered id, each id one item.
            pokemon.swapHeldItem(new class_1799(ITEMS.computeIfAbsent(spec.heldItem, id ->
                    class_2378.method_10230(class_7923.field_41178, class_2960.method_12829(id), new class_1792()))));
        }
        pokemon.getAspects().addAll(spec.aspects);
        for (MoveSpec move : spec.moves) {
            // The game knows its moves from its data; here from the battle files.
            MoveTemplate template = Moves.register(new MoveTemplate(move.id, type(move.type), category(move.category),
                    move.power, move.accuracy, move.pp, move.priority, MoveTarget.valueOf(move.target), move.effectChances));
            Move created = template.create();
            if (move.ppLeft != null) {
                created.setCurrentPp(move.ppLeft);
            }
            pokemon.getMoveSet().add(created);
        }
        return pokemon;
    }

    private static ElementalType type(String name) {
        ElementalType type = ElementalTypes.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown type " + name);
        }
        return type;
    }

    private static DamageCategory category(String name) {
        return switch (name) {
            case "physical" -> DamageCategories.INSTANCE.getPHYSICAL();
            case "special" -> DamageCategories.INSTANCE.getSPECIAL();
            case "status" -> DamageCategories.INSTANCE.getSTATUS();
            default -> throw new IllegalArgumentException("Unknown move category " + name);
        };
    }

    private static String describe(Pokemon pokemon) {
        return pokemon.getSpecies().getName() + " lv " + pokemon.getLevel() + " (" + pokemon.getCurrentHealth() + "/"
                + pokemon.getMaxHealth() + " HP)";
    }
}
