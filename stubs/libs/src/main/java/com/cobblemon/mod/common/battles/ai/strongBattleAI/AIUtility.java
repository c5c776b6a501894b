// Stand-in for Cobblemon's AIUtility, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles.ai.strongBattleAI;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The rules of the Pokémon games the battle AIs consult (a Kotlin object: reached through {@link #INSTANCE}): the type
 * chart, which status moves inflict what, which abilities absorb a type, what setup moves boost, and who a status
 * cannot affect.
 */
public final class AIUtility {
    /** Per attacking type: the types it hits for double, for half, and not at all. */
    private static final String[][] TYPE_CHART = {
        {"normal", "", "rock steel", "ghost"},
        {"fire", "grass ice bug steel", "fire water rock dragon", ""},
        {"water", "fire ground rock", "water grass dragon", ""},
        {"electric", "water flying", "electric grass dragon", "ground"},
        {"grass", "water ground rock", "fire grass poison flying bug dragon steel", ""},
        {"ice", "grass ground flying dragon", "fire water ice steel", ""},
        {"fighting", "normal ice rock dark steel", "poison flying psychic bug fairy", "ghost"},
        {"poison", "grass fairy", "poison ground rock ghost", "steel"},
        {"ground", "fire electric poison rock steel", "grass bug", "flying"},
        {"flying", "grass fighting bug", "electric rock steel", ""},
        {"psychic", "fighting poison", "psychic steel", "dark"},
        {"bug", "grass psychic dark", "fire fighting poison flying ghost steel fairy", ""},
        {"rock", "fire ice flying bug", "fighting ground steel", ""},
        {"ghost", "psychic ghost", "dark", "normal"},
        {"dragon", "dragon", "steel", "fairy"},
        {"dark", "psychic ghost", "fighting dark fairy", ""},
        {"steel", "ice rock fairy", "fire water electric steel", ""},
        {"fairy", "fighting dragon dark", "fire poison steel", ""},
    };

    private static final Map<String, String> STATUS_MOVES = Map.ofEntries(
        Map.entry("thunderwave", "paralysis"), Map.entry("glare", "paralysis"), Map.entry("stunspore", "paralysis"),
        Map.entry("spore", "sleep"), Map.entry("sleeppowder", "sleep"), Map.entry("hypnosis", "sleep"),
        Map.entry("sing", "sleep"), Map.entry("lovelykiss", "sleep"), Map.entry("grasswhistle", "sleep"),
        Map.entry("darkvoid", "sleep"), Map.entry("poisonpowder", "poison"), Map.entry("poisongas", "poison"),
        Map.entry("toxic", "toxic"), Map.entry("willowisp", "burn"), Map.entry("confuseray", "confusion"),
        Map.entry("supersonic", "confusion"), Map.entry("sweetkiss", "confusion"), Map.entry("teeterdance", "confusion"),
        Map.entry("swagger", "confusion"), Map.entry("flatter", "confusion"), Map.entry("leechseed", "leech"));

    private static final Map<String, String> TYPE_IMMUNE_ABILITIES = Map.ofEntries(
        Map.entry("levitate", "ground"), Map.entry("eartheater", "ground"), Map.entry("flashfire", "fire"),
        Map.entry("wellbakedbody", "fire"), Map.entry("waterabsorb", "water"), Map.entry("stormdrain", "water"),
        Map.entry("dryskin", "water"), Map.entry("voltabsorb", "electric"), Map.entry("lightningrod", "electric"),
        Map.entry("motordrive", "electric"), Map.entry("sapsipper", "grass"));

    private static final Map<String, Map<Stat, Integer>> BOOST_FROM_MOVES = Map.ofEntries(
        Map.entry("swordsdance", Map.of(Stats.ATTACK, 2)), Map.entry("nastyplot", Map.of(Stats.SPECIAL_ATTACK, 2)),
        Map.entry("tailglow", Map.of(Stats.SPECIAL_ATTACK, 3)), Map.entry("bellydrum", Map.of(Stats.ATTACK, 6)),
        Map.entry("howl", Map.of(Stats.ATTACK, 1)), Map.entry("meditate", Map.of(Stats.ATTACK, 1)),
        Map.entry("sharpen", Map.of(Stats.ATTACK, 1)), Map.entry("agility", Map.of(Stats.SPEED, 2)),
        Map.entry("rockpolish", Map.of(Stats.SPEED, 2)), Map.entry("autotomize", Map.of(Stats.SPEED, 2)),
        Map.entry("irondefense", Map.of(Stats.DEFENCE, 2)), Map.entry("acidarmor", Map.of(Stats.DEFENCE, 2)),
        Map.entry("barrier", Map.of(Stats.DEFENCE, 2)), Map.entry("cottonguard", Map.of(Stats.DEFENCE, 3)),
        Map.entry("harden", Map.of(Stats.DEFENCE, 1)), Map.entry("withdraw", Map.of(Stats.DEFENCE, 1)),
        Map.entry("defensecurl", Map.of(Stats.DEFENCE, 1)), Map.entry("amnesia", Map.of(Stats.SPECIAL_DEFENCE, 2)),
        Map.entry("doubleteam", Map.of(Stats.EVASION, 1)), Map.entry("minimize", Map.of(Stats.EVASION, 2)),
        Map.entry("dragondance", Map.of(Stats.ATTACK, 1, Stats.SPEED, 1)),
        Map.entry("bulkup", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1)),
        Map.entry("calmmind", Map.of(Stats.SPECIAL_ATTACK, 1, Stats.SPECIAL_DEFENCE, 1)),
        Map.entry("cosmicpower", Map.of(Stats.DEFENCE, 1, Stats.SPECIAL_DEFENCE, 1)),
        Map.entry("growth", Map.of(Stats.ATTACK, 1, Stats.SPECIAL_ATTACK, 1)),
        Map.entry("workup", Map.of(Stats.ATTACK, 1, Stats.SPECIAL_ATTACK, 1)),
        Map.entry("honeclaws", Map.of(Stats.ATTACK, 1, Stats.ACCURACY, 1)),
        Map.entry("coil", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1, Stats.ACCURACY, 1)),
        Map.entry("shiftgear", Map.of(Stats.ATTACK, 1, Stats.SPEED, 2)),
        Map.entry("quiverdance", Map.of(Stats.SPECIAL_ATTACK, 1, Stats.SPECIAL_DEFENCE, 1, Stats.SPEED, 1)),
        Map.entry("victorydance", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1, Stats.SPEED, 1)),
        Map.entry("geomancy", Map.of(Stats.SPECIAL_ATTACK, 2, Stats.SPECIAL_DEFENCE, 2, Stats.SPEED, 2)),
        Map.entry("shellsmash", Map.of(Stats.ATTACK, 2, Stats.SPECIAL_ATTACK, 2, Stats.SPEED, 2, Stats.DEFENCE, -1,
            Stats.SPECIAL_DEFENCE, -1)),
        Map.entry("noretreat", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1, Stats.SPECIAL_ATTACK, 1,
            Stats.SPECIAL_DEFENCE, 1, Stats.SPEED, 1)));

    /** Per status: the types it cannot affect and the abilities that prevent it. */
    private static final Map<String, List<Set<String>>> STATUS_IMMUNITIES = Map.of(
        "burn", List.of(Set.of("fire"), Set.of("waterveil", "waterbubble", "thermalexchange", "comatose", "purifyingsalt")),
        "paralysis", List.of(Set.of("electric"), Set.of("limber", "comatose", "purifyingsalt")),
        "sleep", List.of(Set.of(), Set.of("insomnia", "vitalspirit", "sweetveil", "comatose", "purifyingsalt")),
        "freeze", List.of(Set.of("ice"), Set.of("magmaarmor", "comatose", "purifyingsalt")),
        "poison", List.of(Set.of("poison", "steel"), Set.of("immunity", "pastelveil", "comatose", "purifyingsalt")),
        "confusion", List.of(Set.of(), Set.of("owntempo")),
        "leech", List.of(Set.of("grass"), Set.of()));

    private static final Map<String, String> STATUS_ALIASES = Map.of(
        "brn", "burn", "par", "paralysis", "slp", "sleep", "frz", "freeze", "psn", "poison", "tox", "poison",
        "toxic", "poison", "confuse", "confusion", "leechseed", "leech");

    /** Made after the tables it reads. */
    public static final AIUtility INSTANCE = new AIUtility();

    private final Map<String, Map<String, Double>> chart = new HashMap<>();

    private AIUtility() {
        for (String[] row : TYPE_CHART) {
            Map<String, Double> against = new HashMap<>();
            for (int column = 1; column <= 3; column++) {
                for (String defender : row[column].split(" ")) {
                    if (!defender.isEmpty()) {
                        against.put(defender, column == 1 ? 2.0 : column == 2 ? 0.5 : 0.0);
                    }
                }
            }
            chart.put(row[0], against);
        }
    }

    /** How well a move of one type hits a Pokémon of another: 2, 1, 0.5 or 0. */
    public double getDamageMultiplier(ElementalType attackType, ElementalType defendType) {
        return chart.getOrDefault(attackType.getName(), Map.of()).getOrDefault(defendType.getName(), 1.0);
    }

    /** Whether a status ("par" or "paralysis", …) can be inflicted on a Pokémon with these types and ability. */
    public boolean canAffectWithStatus(String status, Iterable<ElementalType> types, @Nullable Ability ability) {
        String key = STATUS_ALIASES.getOrDefault(id(status), id(status));
        List<Set<String>> immunities = STATUS_IMMUNITIES.get(key);
        if (immunities == null) {
            return true;
        }
        for (ElementalType type : types) {
            if (immunities.get(0).contains(type.getName())) {
                return false;
            }
        }
        return ability == null || !immunities.get(1).contains(id(ability.getName()));
    }

    private static String id(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** Status moves by Showdown id, to the status they inflict. */
    public Map<String, String> getStatusMoves() {
        return STATUS_MOVES;
    }

    /** Abilities by Showdown id, to the type whose moves they absorb. */
    public Map<String, ElementalType> getTypeImmuneAbilities() {
        Map<String, ElementalType> abilities = new HashMap<>();
        TYPE_IMMUNE_ABILITIES.forEach((ability, type) -> abilities.put(ability, ElementalTypes.get(type)));
        return abilities;
    }

    /** Setup moves by Showdown id, to the stages they add to (or take from) the user's stats. */
    public Map<String, Map<Stat, Integer>> getBoostFromMoves() {
        return BOOST_FROM_MOVES;
    }
}
