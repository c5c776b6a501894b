/*
 * Tests the Outbreaks and Battle Tower encounter hooks when neither addon is present. A wild
 * Pokémon is tied to a world through its entity, and a context built from the actor and battle
 * must still resolve that Pokémon and world. Each detection must then report nothing: status text,
 * boss-hook flag, both encounter checks and the tag list.
 */
package com.github.ralvivel.wildbattleapi.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;
import com.github.ralvivel.wildbattleapi.api.WildAIContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.junit.jupiter.api.Test;

/** The Battle Tower and Outbreaks hooks with neither addon on the classpath. */
class WildBattleSpecialEncounterHooksTest {
    @Test
    void withoutTheAddonsNothingIsDetectedAndNoEncounterIsTagged() {
        // The world is built for a plains biome key, just to have an object for resolveServerLevel
        // to return.
        class_3218 world = new class_3218(new class_6880<>(
            class_5321.method_29179(class_7924.field_41236, class_2960.method_12829("minecraft:plains")), Set.of()));
        Pokemon pokemon = new Pokemon(new Species("gengar", ElementalTypes.GHOST, ElementalTypes.POISON, Map.of(), 405), 40);
        // The entity is not kept; creating it is what ties the Pokémon to world, which the level
        // lookup below relies on.
        new PokemonEntity(world, new class_2338(0, 64, 0), pokemon);
        PokemonBattleActor wild = new PokemonBattleActor(UUID.randomUUID(), new BattlePokemon(pokemon),
            (a, b, s, m, f) -> PassActionResponse.INSTANCE);
        PokemonBattle battle = new PokemonBattle(new BattleSide(new PlayerBattleActor(UUID.randomUUID(), List.of())), new BattleSide(wild));
        // The context is built from the wild actor, its Pokémon list and the battle.
        WildAIContext context = new WildAIContext(wild, wild.getPokemonList(), battle);

        // The context reaches everything the addons' checks need: the Pokémon, its world and the battle.
        assertSame(pokemon, WildBattleSpecialEncounterHooks.resolvePrimaryPokemon(context));
        assertSame(world, WildBattleSpecialEncounterHooks.resolveServerLevel(context));

        // Without the addons, both status strings are "not detected".
        assertEquals("not detected", WildBattleSpecialEncounterHooks.describeOutbreakHookStatus());
        assertEquals("not detected", WildBattleAPIMod.describeBattleTowerHookStatus());
        assertFalse(WildBattleAPIMod.hasBattleTowerBossHooks());
        // Both encounter checks are false and the tag list is empty.
        assertFalse(WildBattleSpecialEncounterHooks.isOutbreakEncounter(context));
        assertFalse(WildBattleSpecialEncounterHooks.isBattleTowerBossEncounter(context));
        assertEquals(List.of(), WildBattleSpecialEncounterHooks.collectEncounterTags(context));
    }
}
