package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A heuristic {@link BattleAI} for wild Pokémon that scores each available move and target.
 */
public class SmartWildBattleAI implements BattleAI {

    // ------------------------------------------------------------------ //
    //  Internal types
    // ------------------------------------------------------------------ //

    private record MoveChoice(String moveId, String targetPnx, double score) {
    }

    /**
     * Per-candidate score parts, used by logDecisionBreakdown. targetPnx is null when the
     * candidate has no target.
     */
    private record CandidateDebug(
            String moveId,
            @Nullable String targetPnx,
            double finalScore,
            double baseScore,
            double statusBias,
            double procBias,
            double repeatPenalty,
            double effectPenalty,
            ImmuneReason immuneReason,
            boolean hardImmune) {
    }

    /**
     * Entries must match the form normalizeKey produces, since lookups use the normalized id.
     */
    private static final Set<String> RECOVERY_UTILITY_MOVES = Set.of(
            "painsplit",
            "recover",
            "roost",
            "slackoff",
            "softboiled",
            "moonlight",
            "morningsun",
            "synthesis",
            "shoreup",
            "milkdrink",
            "rest",
            "wish",
            "lifedew",
            "healorder",
            "strengthsap");

    private static final Set<String> SUBSTITUTE_UTILITY_MOVES = Set.of("substitute");

    private static final Set<String> PROTECT_UTILITY_MOVES = Set.of(
            "protect",
            "detect",
            "kingsshield",
            "spikyshield",
            "banefulbunker",
            "obstruct",
            "silktrap",
            "burningbulwark");

    private static final Set<String> FIELD_SETUP_UTILITY_MOVES = Set.of(
            "tailwind",
            "trickroom",
            "auroraveil",
            "lightscreen",
            "reflect",
            "mudsport",
            "watersport");

    private static final Set<String> ENTRY_HAZARD_MOVE_IDS = Set.of("spikes", "stealthrock", "stickyweb", "toxicspikes");
    private static final Set<String> HAZARD_REMOVAL_MOVE_IDS = Set.of("defog", "rapidspin", "tidyup", "courtchange", "mortalspin");
    private static final Set<String> WEATHER_SETUP_MOVE_IDS = Set.of("sunnyday", "raindance", "sandstorm", "snowscape");
    private static final Set<String> TERRAIN_SETUP_MOVE_IDS = Set.of("electricterrain", "grassyterrain", "mistyterrain", "psychicterrain");

    /**
     * Source of every weight, threshold and category toggle used in scoring.
     */
    private final WildBattleAPIConfig.AISettings settings;

    /**
     * Any value other than NONE ends scoring with the immune penalty plus jitter.
     */
    private enum ImmuneReason {
        NONE,
        DAMAGE_IMMUNE,
        STATUS_IMMUNE
    }

    /**
     * Starts at full HP. This is per-instance state, shared by every decision this AI makes.
     */
    private float lastKnownOpponentHpFraction = 1.0f;

    private void logDecisionBreakdown(
            PokemonBattle battle,
            ActiveBattlePokemon activeBattlePokemon,
            List<CandidateDebug> candidates,
            MoveChoice selected) {
        // Only the six highest final scores are logged, best first.
        List<CandidateDebug> sorted = candidates.stream()
                .sorted(Comparator.comparingDouble(CandidateDebug::finalScore).reversed())
                .limit(6)
                .toList();

        WildBattleAPIMod.LOGGER.debug(
                "[{}] score-breakdown battle={} actor={} selected={} target={} score={}",
                "wild_battle_api",
                battle.getBattleId(),
                activeBattlePokemon.getActor().getUuid(),
                selected.moveId(),
                selected.targetPnx(),
                selected.score());

        for (CandidateDebug candidate : sorted) {
            WildBattleAPIMod.LOGGER.debug(
                    "[{}] score-candidate move={} target={} final={} base={} statusBias={} repeatPenalty={} effectPenalty={} immuneReason={} hardImmune={}",
                    "wild_battle_api",
                    candidate.moveId(),
                    candidate.targetPnx(),
                    candidate.finalScore(),
                    candidate.baseScore(),
                    candidate.statusBias(),
                    candidate.repeatPenalty(),
                    candidate.effectPenalty(),
                    candidate.immuneReason(),
                    candidate.hardImmune());
        }
    }

    /**
     * Higher is better. Damaging and non-damaging moves take separate paths, and both immunity
     * exits ignore everything scored so far.
     */
    private double scoreMoveChoice(
            InBattleMove inBattleMove,
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves,
            boolean alliedTarget,
            ImmuneReason immuneReason) {
        double score = 0.0;
        boolean damagingMove = isDamagingMove(moveTemplate);
        String normalizedMoveId = normalizeKey(moveId);
        double basePower = resolveEffectivePower(moveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle);
        // Power is scaled by the expected hit count before banding, so a 25-power move expected to
        // hit 3 times scores as 75 and falls in the 60 to 89.99 band.
        double scoredBasePower = basePower * expectedMultiHitCount(normalizedMoveId, attacker);
        ElementalType effectiveType = resolveMoveType(moveId, moveTemplate, attacker, attackerBattlePokemon, battle);

        boolean physicalMove = moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL();
        boolean specialMove = moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getSPECIAL();

        if (alliedTarget && damagingMove) {
            score -= settings.alliedTargetPenalty;
        }

        // Any immunity returns at once with only jitter added, so the allied-target penalty
        // applied just above is dropped from this result.
        if (immuneReason != ImmuneReason.NONE) {
            return -settings.immunePenalty + randomJitter();
        }

        // Non-damaging moves skip power, STAB, type and damage scoring and the allied-target
        // penalty, but still get the accuracy adjustment and jitter.
        if (!damagingMove) {
            String statusKey = resolveEvaluatedStatusMoveKey(normalizedMoveId, attacker, attackerBattlePokemon);
            if (statusKey != null) {
                score += scoreStatusMove(moveId, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves);
            } else {
                score += scoreUtilityMove(normalizedMoveId, attackerBattlePokemon, attacker, target, targetBattlePokemon, battle, availableMoves);
            }
            score += accuracyAdjustment(moveTemplate);
            score += randomJitter();
            return score;
        }

        if (scoredBasePower >= 120.0) {
            score += settings.basePowerHighBonus;
        } else if (scoredBasePower >= 90.0) {
            score += settings.basePowerMediumBonus;
        } else if (scoredBasePower >= 60.0) {
            score += settings.basePowerLowBonus;
        } else {
            score += settings.basePowerVeryLowBonus;
        }

        if (hasStab(attacker, effectiveType)) {
            score += settings.stabBonus;
            if (hasAbility(attacker, "adaptability")) {
                // Adaptability raises the STAB bonus to 1.6 times, so a stabBonus of 10 becomes
                // 16.
                score += settings.stabBonus * 0.6;
            }
        }

        double effectiveness = 1.0;
        if (target != null) {
            effectiveness = getEffectiveness(moveId, effectiveType, target, targetBattlePokemon);
            // A type immunity scores exactly like a flagged immunity. With no target,
            // effectiveness stays 1.0 and no type bonus or penalty applies.
            if (effectiveness <= 0.0) {
                return -settings.immunePenalty + randomJitter();
            }
            // Exactly 0.5 falls in the weak-resisted band, and exactly 1.0 changes nothing.
            if (effectiveness >= 4.0) {
                score += settings.quadEffectiveBonus;
            } else if (effectiveness >= 2.0) {
                score += settings.superEffectiveBonus;
            } else if (effectiveness < 0.5) {
                score -= settings.resistedPenalty;
            } else if (effectiveness < 1.0) {
                score -= settings.weakResistedPenalty;
            }
        }

        // Prefer the attacker's stronger damage lane: physical moves when Attack >
        // Special Attack, special moves when Special Attack > Attack.
        int attack = attacker.getStat(Stats.ATTACK);
        int specialAttack = attacker.getStat(Stats.SPECIAL_ATTACK);
        // Equal Attack and Special Attack give neither bonus nor penalty.
        if (physicalMove && attack > specialAttack) {
            score += settings.offensiveStatMatchBonus;
        } else if (specialMove && specialAttack > attack) {
            score += settings.offensiveStatMatchBonus;
        } else if (physicalMove && attack < specialAttack) {
            score -= settings.offensiveStatMismatchPenalty;
        } else if (specialMove && specialAttack < attack) {
            score -= settings.offensiveStatMismatchPenalty;
        }

        // Priority moves get a bonus that grows with the priority stage.
        if (moveTemplate.getPriority() > 0) {
            // A priority of +2 adds priorityBaseBonus plus twice priorityPerStageBonus. Zero or
            // negative priority adds nothing.
            score += settings.priorityBaseBonus + (moveTemplate.getPriority() * settings.priorityPerStageBonus);
        }

        score += accuracyAdjustment(moveTemplate);

        // Preserve the last PP when possible.
        if (inBattleMove.getPp() == 1) {
            // Only a PP of exactly 1 is penalized.
            score -= settings.lastPpPenalty;
        }

        if (target != null) {
            double estimatedDamage = estimateDamage(moveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, effectiveness);
            double hitChance = moveHitChance(moveTemplate);
            // Expected damage counts only as often as the move lands: an estimate of 40 at 0.9 hit
            // chance and a weight of 0.5 adds 18.
            score += estimatedDamage * hitChance * settings.estimatedDamageWeight;

            if (isLikelyKO(estimatedDamage, target)) {
                score += settings.likelyKoBonus * hitChance;
            } else if (targetHpFraction(target) <= 0.25f) {
                score += settings.lowTargetHpBonus;
            }

            score += scoreDamagingSecondaryEffectMove(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves, estimatedDamage) * hitChance;
            score += scoreDamagingSelfBoostMove(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves, estimatedDamage) * hitChance;
            score += scoreDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves) * hitChance;
            score += scoreDamagingStatusCureMove(normalizedMoveId, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle) * hitChance;
            // The risk penalty is subtracted in full, while the effect scores above are scaled by
            // hit chance.
            score -= scoreRiskPenalty(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves, estimatedDamage);

            // Attacking is heavily discouraged while an urgent self status cure is available.
            if (hasUrgentSelfStatusCureOpportunity(attacker, attackerBattlePokemon, availableMoves)
                    && !isDamagingStatusCureMove(normalizedMoveId)) {
                // A fixed amount, not configurable through settings.
                score -= 110.0;
            }
        }

        // Jitter comes last, after every deterministic term.
        score += randomJitter();

        return score;
    }

    /**
     * Scores a non-damaging move that has no evaluated status-move key, dispatching on its
     * category in a fixed order.
     */
    private double scoreUtilityMove(
            String normalizedMoveId,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon attacker,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        // A null or blank id scores 0.
        if (normalizedMoveId == null || normalizedMoveId.isBlank()) {
            return 0.0;
        }

        // With no chosen target, the primary opponent stands in so HP checks and board scoring
        // still see a foe. It stays null when there is no attacker battle Pokémon.
        Pokemon strategicTarget = target;
        BattlePokemon strategicTargetBattlePokemon = targetBattlePokemon;
        if (strategicTarget == null && attackerBattlePokemon != null) {
            strategicTargetBattlePokemon = resolvePrimaryOpponentBattlePokemon(attackerBattlePokemon);
            strategicTarget = strategicTargetBattlePokemon != null ? strategicTargetBattlePokemon.getEffectedPokemon() : null;
        }

        double boardUtilityScore = scoreNonDamagingBoardUtilityMove(
                normalizedMoveId,
                attacker,
                attackerBattlePokemon,
                strategicTarget,
                strategicTargetBattlePokemon,
                battle,
                availableMoves);

        float selfHp = targetHpFraction(attacker);
        // Without any foe, the last known fraction is used, which starts at 1.0.
        float foeHp = strategicTarget != null
            ? targetHpFraction(strategicTarget)
            : lastKnownOpponentHpFraction;

        double score = 0.0;
        boolean priorityWeatherMove = isPriorityWeatherUtilityMove(normalizedMoveId);
        boolean priorityTerrainMove = isPriorityTerrainUtilityMove(normalizedMoveId);

        // These toggle checks run before any category scoring, so a disabled move always returns
        // -immunePenalty, whatever its other scores would be.
        if (isSetupUtilityMoveId(normalizedMoveId) && !settings.enableSetupUtilityMoves) {
            return -settings.immunePenalty;
        }

        if ((ENTRY_HAZARD_MOVE_IDS.contains(normalizedMoveId) || HAZARD_REMOVAL_MOVE_IDS.contains(normalizedMoveId))
                && !settings.enableHazardMoves) {
            return -settings.immunePenalty;
        }

        if (FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId) && !settings.enableFieldSetupMoves) {
            return -settings.immunePenalty;
        }

        if (priorityWeatherMove && !settings.enableWeatherMoves) {
            return -settings.immunePenalty;
        }

        if (priorityTerrainMove && !settings.enableTerrainMoves) {
            return -settings.immunePenalty;
        }

        if (isSetupUtilityMoveId(normalizedMoveId)) {
            if (!canStillBenefitFromSetupMove(normalizedMoveId, attackerBattlePokemon)) {
                return -settings.immunePenalty;
            }
            // Usefulness is judged only when a foe is known. Without one, the benefit check alone
            // decides.
            if (strategicTarget != null && !isUsefulSetupUtilityMove(
                    normalizedMoveId,
                    attackerBattlePokemon,
                    attacker,
                    strategicTarget,
                    strategicTargetBattlePokemon)) {
                return -settings.immunePenalty;
            }

            // Flat base bonus for a setup move that can still be used.
            score += 10.0;

            // Example: selfHp 0.8 and foeHp 0.7 give 10 + 12 + 8 = 30 before board utility and the
            // closing-pressure penalty. Self HP between 0.4 and 0.7, or foe HP between 0.3 and
            // 0.65, changes nothing.
            if (selfHp >= 0.7f) {
                score += 12.0;
            } else if (selfHp <= 0.4f) {
                score -= 16.0;
            }

            if (foeHp >= 0.65f) {
                score += 8.0;
            } else if (foeHp <= 0.3f) {
                score -= 12.0;
            }

            score += boardUtilityScore;
            // Closing pressure is weighted by path: 0.65 for setup, 0.85 for tactical moves and
            // 0.6 for the fallback.
            score -= closingPressurePenalty(
                    attacker,
                    attackerBattlePokemon,
                    strategicTarget,
                    strategicTargetBattlePokemon,
                    battle,
                    availableMoves,
                    false) * 0.65;
            return score;
        }

        if (RECOVERY_UTILITY_MOVES.contains(normalizedMoveId)) {
            if (!settings.enableRecoveryMoves) {
                return -settings.immunePenalty;
            }
            score += scoreRecoveryUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, strategicTarget, strategicTargetBattlePokemon, battle, availableMoves);
            // Board utility counts at half weight for recovery. Status cures use 0.15, Substitute
            // 0.25, protection 0.35 and status pressure 0.3, while field, weather and terrain
            // moves use it in full.
            score += boardUtilityScore * 0.5;
            return score;
        }

        // Status cures and Substitute have no enable toggle in this method.
        if (isStatusCureUtilityMove(normalizedMoveId)) {
            score += scoreStatusCureUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, strategicTarget, strategicTargetBattlePokemon, battle, availableMoves);
            score += boardUtilityScore * 0.15;
            return score;
        }

        if (SUBSTITUTE_UTILITY_MOVES.contains(normalizedMoveId)) {
            score += scoreSubstituteUtilityMove(attacker, attackerBattlePokemon, strategicTarget, strategicTargetBattlePokemon, battle, availableMoves);
            score += boardUtilityScore * 0.25;
            return score;
        }

        if (PROTECT_UTILITY_MOVES.contains(normalizedMoveId)) {
            if (!settings.enableProtectMoves) {
                return -settings.immunePenalty;
            }
            score += scoreProtectUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, strategicTarget, strategicTargetBattlePokemon, battle, availableMoves);
            score += boardUtilityScore * 0.35;
            return score;
        }

        if (isStatusPressureUtilityMove(normalizedMoveId)) {
            if (!settings.enableStatusPressureMoves) {
                return -settings.immunePenalty;
            }
            score += scoreStatusPressureUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, strategicTarget, strategicTargetBattlePokemon, battle, availableMoves);
            score += boardUtilityScore * 0.3;
            return score;
        }

        // Their toggles were checked above, so reaching here means the category is enabled.
        if (FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId) || priorityWeatherMove || priorityTerrainMove) {
            score += boardUtilityScore;
            return score;
        }

        if (isRecognizedTacticalUtilityMove(normalizedMoveId)) {
            if (!settings.enableTacticalControlMoves) {
                return -settings.immunePenalty;
            }
            if (!canStillApplyTacticalUtilityMove(normalizedMoveId, strategicTargetBattlePokemon)) {
                return -settings.immunePenalty;
            }
            score += scoreTacticalUtilityMove(normalizedMoveId, attacker, strategicTarget);
            score -= closingPressurePenalty(
                    attacker,
                    attackerBattlePokemon,
                    strategicTarget,
                    strategicTargetBattlePokemon,
                    battle,
                    availableMoves,
                    false) * 0.85;
            return score;
        }

        // Unrecognized utility moves get a small 1.5 base before board utility and closing
        // pressure.
        score += 1.5 + boardUtilityScore - (closingPressurePenalty(
                attacker,
                attackerBattlePokemon,
                strategicTarget,
                strategicTargetBattlePokemon,
                battle,
                availableMoves,
                false) * 0.6);
        return score;
    }

    private double scoreNonDamagingBoardUtilityMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        // A null or blank id scores 0.
        if (normalizedMoveId == null || normalizedMoveId.isBlank()) {
            return 0.0;
        }

        BattleSide allySide = getSide(attackerBattlePokemon);
        BattleSide foeSide = allySide != null ? allySide.getOppositeSide() : null;
        // Without both a side and its opposite, board utility is 0.
        if (allySide == null || foeSide == null) {
            return 0.0;
        }

        // A likely KO on a low-HP target makes board setup a wasted turn.
        if (target != null && hasLikelyKoDamageOption(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves)
                && targetHpFraction(target) <= settings.statusOpeningKoLowHpThreshold) {
            return -40.0;
        }

        // A disabled category yields 0 here rather than a penalty. scoreUtilityMove applies the
        // -immunePenalty for it.
        if (FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId)) {
            if (!settings.enableFieldSetupMoves) {
                return 0.0;
            }
            return scoreFieldSetupMove(normalizedMoveId, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, allySide);
        }

        if (ENTRY_HAZARD_MOVE_IDS.contains(normalizedMoveId)) {
            if (!settings.enableHazardMoves) {
                return 0.0;
            }
            return scoreEntryHazardMove(normalizedMoveId, target, allySide, foeSide);
        }

        if (HAZARD_REMOVAL_MOVE_IDS.contains(normalizedMoveId)) {
            if (!settings.enableHazardMoves) {
                return 0.0;
            }
            return scoreHazardRemovalMove(normalizedMoveId, allySide, foeSide);
        }

        if (WEATHER_SETUP_MOVE_IDS.contains(normalizedMoveId)) {
            if (!settings.enableWeatherMoves) {
                return 0.0;
            }
            return scoreWeatherSetupMove(normalizedMoveId, attacker, attackerBattlePokemon, battle, availableMoves);
        }

        if (TERRAIN_SETUP_MOVE_IDS.contains(normalizedMoveId)) {
            if (!settings.enableTerrainMoves) {
                return 0.0;
            }
            return scoreTerrainSetupMove(normalizedMoveId, attacker, attackerBattlePokemon, battle, availableMoves);
        }

        // Ids in none of the sets score 0 here.
        return 0.0;
    }


}
