package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Battle AI that weighs moves using estimated power, stats, abilities, weather and the target's
 * known moves.
 */
public class SmartWildBattleAI implements BattleAI {
    /**
     * Ids are in the normalizeKey form, lowercase with no separators. Super Fang is also in
     * BITE_MOVE_IDS, so Strong Jaw can still raise its scored power.
     */
    private static final Set<String> FIXED_DAMAGE_MOVE_IDS = Set.of(
            "dragonrage",
            "endeavor",
            "finalgambit",
            "naturesmadness",
            "nightshade",
            "ruination",
            "seismictoss",
            "sonicboom",
            "superfang");
    private static final Set<String> PUNCHING_MOVE_IDS = Set.of(
            "bulletpunch",
            "cometpunch",
            "drainpunch",
            "dynamicpunch",
            "firepunch",
            "focuspunch",
            "hammerarm",
            "icepunch",
            "machpunch",
            "megapunch",
            "plasmafists",
            "poweruppunch",
            "shadowpunch",
            "skyuppercut",
            "thunderpunch");
    private static final Set<String> BITE_MOVE_IDS = Set.of(
            "bite",
            "crunch",
            "firefang",
            "fishiousrend",
            "hyperfang",
            "icefang",
            "jawlock",
            "poisonfang",
            "psychicfangs",
            "superfang",
            "thunderfang");
    private static final Set<String> PULSE_MOVE_IDS = Set.of(
            "aurasphere",
            "darkpulse",
            "dragonpulse",
            "originpulse",
            "terrainpulse",
            "waterpulse");
    private static final Set<String> SLICING_MOVE_IDS = Set.of(
            "airslash",
            "bitterblade",
            "ceaselessedge",
            "cut",
            "furycutter",
            "kowtowcleave",
            "leafblade",
            "nightslash",
            "psychocut",
            "razorshell",
            "sacredsword",
            "slash",
            "solarblade",
            "stoneaxe",
            "xscissor");
    private static final Set<String> RECKLESS_MOVE_IDS = Set.of(
            "bravebird",
            "chloroblast",
            "doubleedge",
            "flareblitz",
            "headsmash",
            "highjumpkick",
            "jumpkick",
            "lightofruin",
            "submission",
            "takedown",
            "volttackle",
            "wavecrash",
            "wildcharge",
            "woodhammer");
    /**
     * These are matched against the target's known move ids, while PROTECT_VOLATILE_EFFECT_IDS is
     * matched against active volatile effects. The two sets hold the same ids but are looked up in
     * different places.
     */
    private static final Set<String> PROTECT_UTILITY_MOVES = Set.of(
            "protect",
            "detect",
            "kingsshield",
            "spikyshield",
            "banefulbunker",
            "obstruct",
            "silktrap",
            "burningbulwark");
    private static final Set<String> PROTECT_VOLATILE_EFFECT_IDS = Set.of(
            "banefulbunker",
            "burningbulwark",
            "detect",
            "kingsshield",
            "obstruct",
            "protect",
            "silktrap",
            "spikyshield");

    private final WildBattleAPIConfig.AISettings settings;

    private boolean isUsefulStatusPressureUtilityMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle
    ) {
        if (!isStatusPressureUtilityMove(normalizedMoveId) || target == null) {
            return false;
        }

        // A target at or below the low-HP threshold is left to damaging moves rather than status
        // pressure.
        if (targetHpFraction(target) <= settings.statusOpeningKoLowHpThreshold) {
            return false;
        }

        if (isStatusPressureUtilityMoveBlockedByBattleState(normalizedMoveId, targetBattlePokemon)) {
            return false;
        }

        int nonDamagingMoves = countKnownNonDamagingMoves(target);
        int damagingMoves = countKnownDamagingMoves(target);
        int recoveryMoves = countKnownRecoveryMoves(target);
        int setupMoves = countKnownNonDamagingSetupMoves(target);
        int protectMoves = countKnownMovesInSet(target, PROTECT_UTILITY_MOVES);
        // Only the Disable case reads this estimate.
        double incomingFraction = bestEstimatedIncomingDamageFraction(target, targetBattlePokemon, attacker, attackerBattlePokemon, battle);
        return switch (normalizedMoveId) {
            case "disable" -> damagingMoves <= 2 || incomingFraction >= 0.35;
            // Each choice item is checked under both spellings so either id form matches.
            case "torment" -> damagingMoves <= 2
                    || hasHeldItem(target, "choicescarf")
                    || hasHeldItem(target, "choice_scarf")
                    || hasHeldItem(target, "choiceband")
                    || hasHeldItem(target, "choice_band")
                    || hasHeldItem(target, "choicespecs")
                    || hasHeldItem(target, "choice_specs");
            // Volatile checks are guarded for a null battle Pokemon, and any one condition makes
            // Encore worth using.
            case "encore" -> totalPositiveBoostStages(targetBattlePokemon) > 0
                    || hasAnySideContext(getSide(targetBattlePokemon), BattleContext.Type.SCREEN, Set.of("reflect", "lightscreen", "auroraveil"))
                    || hasSideContext(getSide(targetBattlePokemon), BattleContext.Type.TAILWIND, "tailwind")
                    || (targetBattlePokemon != null && hasAnyVolatileContext(targetBattlePokemon, PROTECT_VOLATILE_EFFECT_IDS))
                    || (targetBattlePokemon != null && hasVolatileContext(targetBattlePokemon, "substitute"))
                    || recoveryMoves >= 1
                    || setupMoves >= 1;
            case "taunt" -> nonDamagingMoves >= 1
                    || recoveryMoves >= 1
                    || setupMoves >= 1
                    || protectMoves >= 1;
            default -> false;
        };
    }

    /**
     * Returns null for moves outside FIXED_DAMAGE_MOVE_IDS so the caller falls back to the normal
     * formula. Values are HP, e.g. Super Fang on a 151 HP target gives 75.5, and Endeavor at 120
     * vs 30 HP gives 90.
     */
    @Nullable
    private Double estimateFixedDamage(String moveId, Pokemon attacker, Pokemon target) {
        String normalizedMoveId = normalizeKey(moveId);
        if (!FIXED_DAMAGE_MOVE_IDS.contains(normalizedMoveId)) {
            return null;
        }

        return switch (normalizedMoveId) {
            case "dragonrage" -> 40.0;
            case "nightshade", "seismictoss" -> Math.max(1.0, attacker.getLevel());
            case "superfang", "naturesmadness", "ruination" -> Math.max(1.0, target.getCurrentHealth() / 2.0);
            // Endeavor is 0 when the attacker has as much HP as the target or more, never
            // negative.
            case "endeavor" -> Math.max(0.0, target.getCurrentHealth() - attacker.getCurrentHealth());
            case "finalgambit" -> Math.max(0.0, attacker.getCurrentHealth());
            case "sonicboom" -> 20.0;
            // Reached only if an id is added to FIXED_DAMAGE_MOVE_IDS without a case here, and
            // then the caller gets null.
            default -> null;
        };
    }

    /**
     * Power comes from the attacker/target weight ratio, e.g. 100 kg vs 20 kg is a ratio of 5,
     * giving 120. A missing target or unknown weight (0.0) gives 60.
     */
    private double estimateWeightRatioPower(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (target == null) {
            return 60.0;
        }

        double attackerWeight = getPokemonWeightKg(attacker, attackerBattlePokemon);
        double targetWeight = getPokemonWeightKg(target, targetBattlePokemon);
        if (attackerWeight <= 0.0 || targetWeight <= 0.0) {
            return 60.0;
        }

        double ratio = attackerWeight / targetWeight;
        if (ratio >= 5.0) {
            return 120.0;
        }
        if (ratio >= 4.0) {
            return 100.0;
        }
        if (ratio >= 3.0) {
            return 80.0;
        }
        if (ratio >= 2.0) {
            return 60.0;
        }
        return 40.0;
    }

    /**
     * An unknown weight of 0.0 falls to the lowest tier (20), while estimateWeightRatioPower
     * treats unknown weight as 60. A 30 kg target gives 60.
     */
    private double estimateTargetWeightPower(
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (target == null) {
            return 60.0;
        }

        double targetWeightKg = getPokemonWeightKg(target, targetBattlePokemon);
        if (targetWeightKg >= 200.0) {
            return 120.0;
        }
        if (targetWeightKg >= 100.0) {
            return 100.0;
        }
        if (targetWeightKg >= 50.0) {
            return 80.0;
        }
        if (targetWeightKg >= 25.0) {
            return 60.0;
        }
        if (targetWeightKg >= 10.0) {
            return 40.0;
        }
        return 20.0;
    }

    private double estimateElectroBallPower(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (target == null) {
            return 60.0;
        }

        double attackerSpeed = getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED);
        double targetSpeed = getBattleAdjustedStat(target, targetBattlePokemon, Stats.SPEED);
        // The divisor is clamped to 1 to avoid division by zero. A ratio of exactly 1.0 gives 40
        // because the last test is strict. 300 vs 100 speed gives 120.
        double ratio = attackerSpeed / Math.max(1.0, targetSpeed);
        if (ratio >= 4.0) {
            return 150.0;
        }
        if (ratio >= 3.0) {
            return 120.0;
        }
        if (ratio >= 2.0) {
            return 80.0;
        }
        if (ratio > 1.0) {
            return 60.0;
        }
        return 40.0;
    }

    private double estimateGyroBallPower(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (target == null) {
            return 60.0;
        }

        double attackerSpeed = getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED);
        double targetSpeed = getBattleAdjustedStat(target, targetBattlePokemon, Stats.SPEED);
        // Power is 25 times target speed over attacker speed, clamped to 1..150, e.g. 200 vs 50
        // gives 100.
        double power = 25.0 * (targetSpeed / Math.max(1.0, attackerSpeed));
        return Math.max(1.0, Math.min(150.0, power));
    }

    private double estimateFlailPower(Pokemon attacker) {
        // Current HP is floored at 1 and max HP at 1, so a fainted attacker counts as 1 HP and a
        // zero max never divides by zero.
        int currentHp = Math.max(1, attacker.getCurrentHealth());
        int maxHp = Math.max(1, attacker.getMaxHealth());
        double ratio = (double) currentHp / (double) maxHp;
        // These bounds reduce to 1/48 (about 0.021) and 1/12 (about 0.083). For example, 10 of 100
        // HP is 0.1, under 3/16, so power is 100.
        if (ratio <= 48.0 / 2304.0) {
            return 200.0;
        }
        if (ratio <= 16.0 / 192.0) {
            return 150.0;
        }
        if (ratio <= 3.0 / 16.0) {
            return 100.0;
        }
        if (ratio <= 1.0 / 3.0) {
            return 80.0;
        }
        if (ratio <= 2.0 / 3.0) {
            return 40.0;
        }
        return 20.0;
    }

    /**
     * Form weight is tried first, and any exception falls back to the species weight. 0.0 means
     * the weight is unknown.
     */
    private double getPokemonWeightKg(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        Pokemon livePokemon = getLiveBattlePokemon(pokemon, battlePokemon);
        if (livePokemon == null) {
            return 0.0;
        }

        try {
            if (livePokemon.getForm() != null) {
                // Dividing by 10 gives kilograms, e.g. a raw 905 becomes 90.5.
                return Math.max(0.0, livePokemon.getForm().getWeight() / 10.0);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (livePokemon.getSpecies() == null) {
                return 0.0;
            }
            return Math.max(0.0, livePokemon.getSpecies().getWeight() / 10.0);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    private double getBattleAdjustedStat(Pokemon pokemon, @Nullable BattlePokemon battlePokemon, Stat stat) {
        return getBattleAdjustedStat(pokemon, battlePokemon, stat, false);
    }

    private double getBattleAdjustedStat(
            Pokemon pokemon,
            @Nullable BattlePokemon battlePokemon,
            Stat stat,
            boolean ignoreBoosts
    ) {
        int stage = ignoreBoosts ? 0 : getCurrentBoostStage(battlePokemon, stat);
        // The raw stat is scaled by the boost stage multiplier. With ignoreBoosts the stage is 0.
        return pokemon.getStat(stat) * boostMultiplier(stage);
    }

    /**
     * Every matching boost multiplies into one factor, so order has no effect. Technician needs
     * power in (0, 60], so 60 qualifies and 0 or 61 does not. 1.3333333333333333 is 4/3.
     */
    private double resolveAttackerAbilityPowerMultiplier(
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable Pokemon target,
            @Nullable ElementalType moveType,
            @Nullable PokemonBattle battle,
            double basePower,
            double effectiveness,
            boolean physicalMove,
            boolean specialMove
    ) {
        String abilityKey = abilityKey(attacker);
        // No ability means a neutral 1.0, and the sets and weather are not read.
        if (abilityKey.isBlank()) {
            return 1.0;
        }

        String moveKey = normalizeKey(moveId);
        String weather = currentWeatherId(battle);
        String terrain = currentTerrainId(battle);
        double multiplier = 1.0;
        if (hasAteStylePowerBoost(attacker, moveTemplate, moveType)) {
            multiplier *= 1.2;
        }
        if ("technician".equals(abilityKey) && basePower > 0.0 && basePower <= 60.0) {
            multiplier *= 1.5;
        }
        if ("sheerforce".equals(abilityKey) && hasSecondaryEffectChance(moveTemplate)) {
            multiplier *= 1.3;
        }
        if ("ironfist".equals(abilityKey) && PUNCHING_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.2;
        }
        if ("strongjaw".equals(abilityKey) && BITE_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.5;
        }
        if ("megalauncher".equals(abilityKey) && PULSE_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.5;
        }
        if ("sharpness".equals(abilityKey) && SLICING_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.5;
        }
        if ("punkrock".equals(abilityKey) && SOUND_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.3;
        }
        if ("reckless".equals(abilityKey) && RECKLESS_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.2;
        }
        if ("waterbubble".equals(abilityKey) && ElementalTypes.WATER.equals(moveType)) {
            multiplier *= 2.0;
        }
        if ("steelyspirit".equals(abilityKey) && ElementalTypes.STEEL.equals(moveType)) {
            multiplier *= 1.5;
        }
        if ("dragonsmaw".equals(abilityKey) && ElementalTypes.DRAGON.equals(moveType)) {
            multiplier *= 1.5;
        }
        if ("transistor".equals(abilityKey) && ElementalTypes.ELECTRIC.equals(moveType)) {
            multiplier *= 1.3;
        }
        if ("rockypayload".equals(abilityKey) && ElementalTypes.ROCK.equals(moveType)) {
            multiplier *= 1.5;
        }
        if ("neuroforce".equals(abilityKey) && effectiveness > 1.0) {
            multiplier *= 1.25;
        }
        if (isLowHpTypeBoostAbility(abilityKey, attacker, moveType)) {
            multiplier *= 1.5;
        }
        if ("solarpower".equals(abilityKey) && specialMove && isSunnyWeather(weather)) {
            multiplier *= 1.5;
        }
        if ("sandforce".equals(abilityKey)
                && isSandstormWeather(weather)
                && (ElementalTypes.GROUND.equals(moveType) || ElementalTypes.ROCK.equals(moveType) || ElementalTypes.STEEL.equals(moveType))) {
            multiplier *= 1.3;
        }
        if ("orichalcumpulse".equals(abilityKey) && physicalMove && isSunnyWeather(weather)) {
            multiplier *= 1.3333333333333333;
        }
        if ("hadronengine".equals(abilityKey) && specialMove && "electricterrain".equals(terrain)) {
            multiplier *= 1.3333333333333333;
        }
        return multiplier;
    }

    /**
     * Ability boosts apply only when the attacker's own stat is used (usesTargetStat false). The
     * highest-stat boost factor is applied in every case.
     */
    private double resolveAttackerAbilityStatMultiplier(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable PokemonBattle battle,
            Stat attackingStatKey,
            @Nullable ElementalType moveType,
            boolean physicalMove,
            boolean specialMove,
            boolean usesTargetStat
    ) {
        String abilityKey = abilityKey(attacker);
        if (abilityKey.isBlank()) {
            return 1.0;
        }

        double multiplier = 1.0;
        if (!usesTargetStat && physicalMove && Stats.ATTACK.equals(attackingStatKey)) {
            if ("hugepower".equals(abilityKey) || "purepower".equals(abilityKey)) {
                multiplier *= 2.0;
            }
            if ("guts".equals(abilityKey) && hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
                multiplier *= 1.5;
            }
            if ("hustle".equals(abilityKey)) {
                multiplier *= 1.5;
            }
            if ("toxicboost".equals(abilityKey) && isPoisoned(attacker, attackerBattlePokemon)) {
                multiplier *= 1.5;
            }
            if ("gorillatactics".equals(abilityKey)) {
                multiplier *= 1.5;
            }
        }
        if (!usesTargetStat && specialMove && Stats.SPECIAL_ATTACK.equals(attackingStatKey) && "flareboost".equals(abilityKey) && isBurned(attacker, attackerBattlePokemon)) {
            multiplier *= 1.5;
        }

        multiplier *= highestStatBoostMultiplier(attacker, attackerBattlePokemon, battle, attackingStatKey);
        return multiplier;
    }

    /**
     * Only resisted hits are doubled, e.g. 0.5 becomes 1.0 overall. Zero effectiveness stays 1.0,
     * so an immunity is never lifted.
     */
    private double resolveAttackerAbilityEffectivenessMultiplier(Pokemon attacker, double effectiveness) {
        if (effectiveness <= 0.0) {
            return 1.0;
        }
        return hasAbility(attacker, "tintedlens") && effectiveness < 1.0 ? 2.0 : 1.0;
    }

    private double resolveDefenderAbilityEffectivenessMultiplier(
            Pokemon target,
            @Nullable ElementalType moveType,
            double effectiveness
    ) {
        // Only super-effective hits are cut, e.g. 2.0 becomes 1.5 overall.
        if (effectiveness <= 1.0) {
            return 1.0;
        }

        String abilityKey = abilityKey(target);
        if ("filter".equals(abilityKey) || "solidrock".equals(abilityKey) || "prismarmor".equals(abilityKey)) {
            return 0.75;
        }
        return 1.0;
    }

    /**
     * Stat boosts from these abilities are matched to the defending stat, then multiplied by the
     * highest-stat boost factor.
     */
    private double resolveDefenderAbilityStatMultiplier(
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            Stat defendingStatKey,
            boolean physicalMove,
            boolean specialMove
    ) {
        String abilityKey = abilityKey(target);
        if (abilityKey.isBlank()) {
            return 1.0;
        }

        double multiplier = 1.0;
        if (physicalMove && Stats.DEFENCE.equals(defendingStatKey)) {
            if ("furcoat".equals(abilityKey)) {
                multiplier *= 2.0;
            }
            if ("marvelscale".equals(abilityKey) && hasAnyMajorStatus(target, targetBattlePokemon)) {
                multiplier *= 1.5;
            }
        }
        if (specialMove && Stats.SPECIAL_DEFENCE.equals(defendingStatKey) && "icescales".equals(abilityKey)) {
            multiplier *= 2.0;
        }

        multiplier *= highestStatBoostMultiplier(target, targetBattlePokemon, battle, defendingStatKey);
        return multiplier;
    }

    private double resolveDefenderAbilityDamageMultiplier(
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon target,
            @Nullable ElementalType moveType,
            double effectiveness,
            boolean physicalMove,
            boolean specialMove
    ) {
        String abilityKey = abilityKey(target);
        if (abilityKey.isBlank()) {
            return 1.0;
        }

        String moveKey = normalizeKey(moveId);
        // Factors stack multiplicatively, e.g. Thick Fat against Fire gives 0.5, and Fluffy
        // against Fire gives 2.0.
        double multiplier = 1.0;
        // This halving needs HP at or above max, so one point of damage removes it.
        if (("multiscale".equals(abilityKey) || "shadowshield".equals(abilityKey))
                && target.getCurrentHealth() >= target.getMaxHealth()) {
            multiplier *= 0.5;
        }
        if (("thickfat".equals(abilityKey) || "heatproof".equals(abilityKey) || "waterbubble".equals(abilityKey))
                && ElementalTypes.FIRE.equals(moveType)) {
            multiplier *= 0.5;
        }
        if ("thickfat".equals(abilityKey) && ElementalTypes.ICE.equals(moveType)) {
            multiplier *= 0.5;
        }
        if ("dryskin".equals(abilityKey) && ElementalTypes.FIRE.equals(moveType)) {
            multiplier *= 1.25;
        }
        if ("purifyingsalt".equals(abilityKey) && ElementalTypes.GHOST.equals(moveType)) {
            multiplier *= 0.5;
        }
        if ("punkrock".equals(abilityKey) && SOUND_MOVE_IDS.contains(moveKey)) {
            multiplier *= 0.5;
        }
        if ("fluffy".equals(abilityKey) && ElementalTypes.FIRE.equals(moveType)) {
            multiplier *= 2.0;
        }
        return multiplier;
    }

    private double resolveWeatherDamageMultiplier(
            String moveId,
            @Nullable ElementalType moveType,
            @Nullable PokemonBattle battle
    ) {
        String weather = currentWeatherId(battle);
        String moveKey = normalizeKey(moveId);
        // A null move type returns 1.0 before the move id is read, so Hydro Steam with no resolved
        // type gets no sun boost.
        if (weather.isBlank() || moveType == null) {
            return 1.0;
        }

        if (isSunnyWeather(weather)) {
            // The Hydro Steam check comes before the Water branch, so that move gets 1.5 in sun,
            // while other Water moves are halved. Swapping these branches would halve it instead.
            if (ElementalTypes.FIRE.equals(moveType) || "hydrosteam".equals(moveKey)) {
                return 1.5;
            }
            if (ElementalTypes.WATER.equals(moveType)) {
                return 0.5;
            }
            return 1.0;
        }
        if (isRainWeather(weather)) {
            if (ElementalTypes.WATER.equals(moveType)) {
                return 1.5;
            }
            if (ElementalTypes.FIRE.equals(moveType)) {
                return 0.5;
            }
            return 1.0;
        }
        return 1.0;
    }

}
