package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Move-scoring battle AI. It estimates a move's effective power, which attacking and defending
 * stats apply, item multipliers, and how much a secondary status is worth. Move and item ids are
 * compared after normalizeKey.
 */
public class SmartWildBattleAI implements BattleAI {
    /**
     * Holds both the short and the long form of each major status, so either spelling is treated
     * as non-volatile.
     */
    private static final Set<String> NON_VOLATILE_STATUS_KEYS = Set.of(
            "brn", "burn",
            "par", "paralysis",
            "slp", "sleep",
            "psn", "poison",
            "tox", "toxic",
            "frz", "freeze"
    );

    private static final Set<String> WEIGHT_RATIO_DAMAGE_MOVES = Set.of(
            "heatcrash",
            "heavyslam"
    );

    private static final Set<String> TARGET_WEIGHT_DAMAGE_MOVES = Set.of(
            "grassknot",
            "lowkick"
    );

    private static final Set<String> REACTIVE_DAMAGE_MOVE_IDS = Set.of(
            "counter",
            "metalburst",
            "mirrorcoat"
    );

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
            "thunderpunch"
    );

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
            "thunderfang"
    );

    private static final Set<String> GUARANTEED_SPEED_DROP_DAMAGE_MOVES = Set.of(
            "bulldoze",
            "electroweb",
            "glaciate",
            "icywind",
            "lowsweep",
            "mudshot",
            "rocktomb"
    );

    private static final Set<String> ATTACK_DROP_DAMAGE_MOVES = Set.of(
            "breakingswipe",
            "chillingwater",
            "lunge",
            "tropkick"
    );

    private static final Set<String> SPECIAL_ATTACK_DROP_DAMAGE_MOVES = Set.of(
            "mysticalfire",
            "skittersmack",
            "snarl",
            "spiritbreak",
            "strugglebug"
    );

    private static final Set<String> SPECIAL_DEFENCE_DROP_DAMAGE_MOVES = Set.of(
            "appleacid"
    );

    private static final Set<String> BODY_PRESS_MOVE_IDS = Set.of(
            "bodypress"
    );

    private static final Set<String> FOUL_PLAY_MOVE_IDS = Set.of(
            "foulplay"
    );

    /**
     * These are special moves that are scored against the target's Defence rather than its Special
     * Defence.
     */
    private static final Set<String> SPECIAL_VS_DEFENCE_MOVE_IDS = Set.of(
            "psyshock",
            "psystrike",
            "secretsword"
    );

    private double resolveEffectivePower(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        // Status moves score zero power, so they never compete on damage.
        if (!isDamagingMove(moveTemplate)) {
            return 0.0;
        }

        String normalizedMoveId = normalizeKey(moveId);
        return switch (normalizedMoveId) {
            case "electroball" -> estimateElectroBallPower(attacker, attackerBattlePokemon, target, targetBattlePokemon);
            case "gyroball" -> estimateGyroBallPower(attacker, attackerBattlePokemon, target, targetBattlePokemon);
            // Adds 20 power per positive boost stage. For example, +2 Attack and +1 Speed give 20
            // + 20 * 3 = 80.
            case "storedpower", "powertrip" -> 20.0 + 20.0 * totalPositiveBoostStages(attackerBattlePokemon);
            // Scales with the attacker's own HP fraction. At half HP this gives 150 * 0.5 = 75.
            case "eruption", "waterspout" -> 150.0 * targetHpFraction(attacker);
            // Holding any item at all halves the power to 55.
            case "acrobatics" -> hasHeldItem(attacker) ? 55.0 : 110.0;
            case "flail", "reversal" -> estimateFlailPower(attacker);
            // 97.5 is 65 * 1.5. Without a known target, the base 65 is used.
            case "knockoff" -> target != null && hasHeldItem(target) ? 97.5 : 65.0;
            case "hex" -> hasAnyMajorStatus(target, targetBattlePokemon) ? 130.0 : 65.0;
            case "venoshock" -> isPoisoned(target, targetBattlePokemon) ? 130.0 : 65.0;
            case "wakeupslap" -> isSleeping(target, targetBattlePokemon) ? 140.0 : 70.0;
            case "facade" -> hasAnyMajorStatus(attacker, attackerBattlePokemon) ? 140.0 : 70.0;
            // Any non-blank weather doubles the power, whichever weather it is.
            case "weatherball" -> currentWeatherId(battle).isBlank() ? 50.0 : 100.0;
            // Both a grounded attacker and an active terrain are needed for the doubled power.
            case "terrainpulse" -> isGrounded(attacker, attackerBattlePokemon) && !currentTerrainId(battle).isBlank() ? 100.0 : 50.0;
            // The threshold is inclusive, so a target at exactly 50% HP already gets 130.
            case "brine" -> target != null && targetHpFraction(target) <= 0.5f ? 130.0 : 65.0;
            default -> resolveSpecialCasePower(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle);
        };
    }

    private double resolveSpecialCasePower(String normalizedMoveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        if (WEIGHT_RATIO_DAMAGE_MOVES.contains(normalizedMoveId)) {
            return estimateWeightRatioPower(attacker, attackerBattlePokemon, target, targetBattlePokemon);
        }
        if (TARGET_WEIGHT_DAMAGE_MOVES.contains(normalizedMoveId)) {
            return estimateTargetWeightPower(target, targetBattlePokemon);
        }
        // These moves get no power estimate, because their damage does not come from a base power.
        if (REACTIVE_DAMAGE_MOVE_IDS.contains(normalizedMoveId)) {
            return 0.0;
        }
        // Negative template powers are clamped to 0.
        return Math.max(0.0, moveTemplate.getPower());
    }

    private boolean isEffectivelyPhysicalMove(String normalizedMoveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable PokemonBattle battle) {
        if (!isDamagingMove(moveTemplate)) {
            return false;
        }
        // With an active Tera type, the category follows the higher battle-adjusted attacking
        // stat. A tie counts as physical.
        if ("terablast".equals(normalizedMoveId) && hasActiveTeraType(attacker, attackerBattlePokemon)) {
            return getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.ATTACK)
                    >= getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPECIAL_ATTACK);
        }
        return moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL();
    }

    private Stat resolveAttackingStat(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        String normalizedMoveId = normalizeKey(moveId);
        // Body Press attacks with the user's Defence instead of Attack.
        if (BODY_PRESS_MOVE_IDS.contains(normalizedMoveId)) {
            return Stats.DEFENCE;
        }
        if (FOUL_PLAY_MOVE_IDS.contains(normalizedMoveId)) {
            return Stats.ATTACK;
        }
        return isEffectivelyPhysicalMove(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, battle)
                ? Stats.ATTACK
                : Stats.SPECIAL_ATTACK;
    }

    private Stat resolveDefendingStat(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        String normalizedMoveId = normalizeKey(moveId);
        // This check runs before the category check, so these special moves still hit Defence.
        if (SPECIAL_VS_DEFENCE_MOVE_IDS.contains(normalizedMoveId)) {
            return Stats.DEFENCE;
        }
        return isEffectivelyPhysicalMove(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, battle)
                ? Stats.DEFENCE
                : Stats.SPECIAL_DEFENCE;
    }

    private double resolveAttackerItemPowerMultiplier(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable ElementalType moveType) {
        String item = itemKey(attacker);
        if (item.isBlank()) {
            return 1.0;
        }
        // The category is read straight from the template here.
        boolean physicalMove = moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL();
        boolean specialMove = moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getSPECIAL();
        double multiplier = 1.0;
        // Both key spellings are accepted. All multipliers stack, so Life Orb and Expert Belt
        // together give 1.3 * 1.1 = 1.43.
        if ("lifeorb".equals(item) || "life_orb".equals(item)) {
            multiplier *= 1.3;
        }
        if ("muscleband".equals(item) && physicalMove) {
            multiplier *= 1.1;
        }
        if ("wiseglasses".equals(item) && specialMove) {
            multiplier *= 1.1;
        }
        if ("expertbelt".equals(item)) {
            multiplier *= 1.1;
        }
        return multiplier;
    }

    private double resolveAttackerItemStatMultiplier(Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable PokemonBattle battle, Stat attackingStatKey, boolean usesTargetStat) {
        // When the attacking stat is read from the target, the attacker's choice item gives no
        // boost.
        if (usesTargetStat) {
            return 1.0;
        }
        String item = itemKey(attacker);
        if (item.isBlank()) {
            return 1.0;
        }
        if (Stats.ATTACK.equals(attackingStatKey) && ("choiceband".equals(item) || "choice_band".equals(item))) {
            return 1.5;
        }
        if (Stats.SPECIAL_ATTACK.equals(attackingStatKey) && ("choicespecs".equals(item) || "choice_specs".equals(item))) {
            return 1.5;
        }
        return 1.0;
    }

    private double resolveDefenderItemStatMultiplier(Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle, Stat defendingStatKey, boolean physicalMove, boolean specialMove) {
        String item = itemKey(target);
        if (item.isBlank()) {
            return 1.0;
        }
        double multiplier = 1.0;
        // Eviolite applies only while the target can still evolve. It combines with Assault Vest
        // on Special Defence to give 1.5 * 1.5 = 2.25.
        if (canEvolve(target) && "eviolite".equals(item) && (Stats.DEFENCE.equals(defendingStatKey) || Stats.SPECIAL_DEFENCE.equals(defendingStatKey))) {
            multiplier *= 1.5;
        }
        if (specialMove && Stats.SPECIAL_DEFENCE.equals(defendingStatKey) && ("assaultvest".equals(item) || "assault_vest".equals(item))) {
            multiplier *= 1.5;
        }
        return multiplier;
    }

    private double resolveDefenderItemDamageMultiplier(String normalizedMoveId, Pokemon target, @Nullable ElementalType moveType, double effectiveness, boolean physicalMove, boolean specialMove) {
        String item = itemKey(target);
        if (item.isBlank()) {
            return 1.0;
        }
        if ("chilanberry".equals(item) && ElementalTypes.NORMAL.equals(moveType)) {
            return 0.5;
        }
        return 1.0;
    }

    private double highestSecondaryEffectChance(String normalizedMoveId, MoveTemplate moveTemplate) {
        double chance = 0.0;
        if (moveTemplate != null && moveTemplate.getEffectChances() != null) {
            for (double effectChance : moveTemplate.getEffectChances()) {
                // Effect chances are percentages, so a chance of 30 becomes 0.3. The highest
                // chance wins.
                chance = Math.max(chance, effectChance / 100.0);
            }
        }
        if (GUARANTEED_SPEED_DROP_DAMAGE_MOVES.contains(normalizedMoveId)
                || ATTACK_DROP_DAMAGE_MOVES.contains(normalizedMoveId)
                || SPECIAL_ATTACK_DROP_DAMAGE_MOVES.contains(normalizedMoveId)
                || SPECIAL_DEFENCE_DROP_DAMAGE_MOVES.contains(normalizedMoveId)) {
            // The listed stat-drop moves always count as a certain secondary effect.
            chance = Math.max(chance, 1.0);
        }
        // Clamps the result to the range 0 to 1.
        return Math.max(0.0, Math.min(1.0, chance));
    }

    @Nullable
    private String secondaryStatusKey(String normalizedMoveId) {
        // Returns null for moves without a listed status. Tri Attack uses its own key, which
        // secondaryStatusValue scores directly.
        return switch (normalizedMoveId) {
            case "btgoldrush", "btsmite" -> "confusion";
            case "bodyslam", "discharge", "thunder", "thunderbolt", "thunderfang" -> "paralysis";
            case "icebeam", "blizzard", "icefang" -> "freeze";
            case "btmalodor", "poisonjab", "sludgebomb" -> "poison";
            case "firefang", "flamethrower", "lavaplume", "scald" -> "burn";
            case "triattack" -> "triattack";
            default -> null;
        };
    }

    private double secondaryStatusValue(String procStatusKey, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        return switch (normalizeKey(procStatusKey)) {
            case "paralysis" -> {
                // A faster target raises the value of paralysis. Trick Room lowers it again, so a
                // faster target under Trick Room scores 12 + 18 - 10 = 20.
                double score = 12.0;
                if (getEffectiveSpeedStat(target, targetBattlePokemon, battle) > getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
                    score += 18.0;
                }
                if ("trickroom".equals(currentRoomId(battle))) {
                    score -= 10.0;
                }
                yield score;
            }
            // For a likely physical attacker at 70% HP, this gives 12 + 18 + 4 = 34.
            case "burn" -> 12.0 + (isLikelyPhysicalAttacker(target) ? 18.0 : 0.0) + (targetHpFraction(target) >= 0.6f ? 4.0 : 0.0);
            case "poison", "toxic" -> 12.0 + (targetHpFraction(target) >= 0.65f ? 6.0 : 0.0);
            case "freeze" -> 18.0;
            case "confusion", "confuse" -> 16.0 + (targetHpFraction(target) >= 0.6f ? 4.0 : 0.0);
            case "triattack" -> 18.0;
            default -> 0.0;
        };
    }

    private boolean canApplyDamagingSecondaryStatus(String procStatusKey, Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        String normalizedStatusKey = normalizeKey(procStatusKey);
        if (normalizedStatusKey.isBlank()) {
            return false;
        }
        // The checks run in this order: a substitute blocks everything, then a duplicate volatile,
        // then an existing major status, then immunity. Volatile statuses skip the side and
        // terrain checks below.
        boolean nonVolatileStatus = NON_VOLATILE_STATUS_KEYS.contains(normalizedStatusKey);
        if (targetBattlePokemon != null) {
            if (hasVolatileContext(targetBattlePokemon, "substitute")) {
                return false;
            }
            // A volatile status is rejected if the target already has an equivalent one.
            if (!nonVolatileStatus && hasEquivalentVolatileStatus(targetBattlePokemon, normalizedStatusKey)) {
                return false;
            }
        }
        if (nonVolatileStatus && hasAnyMajorStatus(target, targetBattlePokemon)) {
            return false;
        }
        if (!canAffectWithStatus(normalizedStatusKey, target, targetBattlePokemon)) {
            return false;
        }
        if (!nonVolatileStatus) {
            return true;
        }
        ActiveBattlePokemon targetActive = getActiveBattlePokemon(targetBattlePokemon);
        // Without an active battle slot, side and terrain effects cannot be read, so the status is
        // assumed to land.
        if (targetActive == null) {
            return true;
        }
        if (hasSideContext(targetActive.getSide(), BattleContext.Type.MISC, "safeguard")) {
            return false;
        }
        String terrain = currentTerrainId(battle);
        // Terrain protects only a grounded target. Misty Terrain blocks every major status, while
        // Electric Terrain blocks only sleep.
        if (!terrain.isBlank() && isGrounded(target, targetBattlePokemon)) {
            if ("mistyterrain".equals(terrain)) {
                return false;
            }
            if (isSleepStatus(normalizedStatusKey) && "electricterrain".equals(terrain)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports whether another damaging move is also likely to KO. Candidates that match the
     * current move's normalized id are skipped, and so are moves with no template or with zero
     * effectiveness.
     */
    private boolean hasAlternativeLikelyKoDamageOption(String currentMoveKey, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle, List<InBattleMove> availableMoves) {
        for (InBattleMove candidate : availableMoves) {
            String candidateKey = normalizeKey(candidate.getId());
            if (candidateKey.equals(currentMoveKey)) {
                continue;
            }
            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }
            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
            // Immune matchups are skipped before the damage estimate is made.
            if (effectiveness <= 0.0) {
                continue;
            }
            double estimate = estimateDamage(candidate.getId(), template, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, effectiveness);
            if (isLikelyKO(estimate, target)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTwoTurnBypassed(String normalizedMoveId, @Nullable PokemonBattle battle) {
        String weather = currentWeatherId(battle);
        // Only Solar Beam and Solar Blade skip their charge turn, and only in sun.
        return ("solarbeam".equals(normalizedMoveId) || "solarblade".equals(normalizedMoveId)) && isSunnyWeather(weather);
    }

    private boolean likelyMakesContact(String normalizedMoveId, MoveTemplate moveTemplate) {
        // Non-physical moves and unknown templates are never treated as making contact.
        if (moveTemplate == null || moveTemplate.getDamageCategory() != DamageCategories.INSTANCE.getPHYSICAL()) {
            return false;
        }
        // These physical moves are treated as not making contact.
        if (Set.of(
                "bonemerang",
                "bulletseed",
                "ceaselessedge",
                "dragondarts",
                "drillrun",
                "earthquake",
                "geargrind",
                "iciclespear",
                "magnitude",
                "pinmissile",
                "populationbomb",
                "precipiceblades",
                "rockblast",
                "rockslide",
                "scale shot",
                "scaleshot",
                "stoneaxe",
                "stoneedge",
                "thousandarrows",
                "watershuriken"
        ).contains(normalizedMoveId)) {
            return false;
        }
        return PUNCHING_MOVE_IDS.contains(normalizedMoveId)
                || BITE_MOVE_IDS.contains(normalizedMoveId)
                || HIGH_RECOIL_MOVE_IDS.contains(normalizedMoveId)
                || GUARANTEED_SPEED_DROP_DAMAGE_MOVES.contains(normalizedMoveId)
                || "trailblaze".equals(normalizedMoveId)
                || "rapidspin".equals(normalizedMoveId)
                || "heatcrash".equals(normalizedMoveId)
                || "heavyslam".equals(normalizedMoveId)
                || "poweruppunch".equals(normalizedMoveId)
                || true;
    }
}
