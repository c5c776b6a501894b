package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Move-choice AI that weighs estimated damage against opening biases for status and utility moves,
 * with every tunable number coming from the AISettings it holds.
 */
public class SmartWildBattleAI implements BattleAI {

    private final WildBattleAPIConfig.AISettings settings;

    /**
     * Entries are compared against normalizeKey output, so they are kept in that lowercase,
     * separator-free form.
     */
    private static final Set<String> SPEED_CONTROL_UTILITY_MOVES = Set.of(
            "cottonspore",
            "icywind",
            "electroweb",
            "bulldoze",
            "mudshot",
            "rocktomb",
            "lowsweep",
            "scaryface",
            "stringshot");
    private static final Set<String> FIELD_SETUP_UTILITY_MOVES = Set.of(
            "tailwind",
            "trickroom",
            "auroraveil",
            "lightscreen",
            "reflect",
            "mudsport",
            "watersport");
    /**
     * Moves listed here take their attacking stat from the target rather than the attacker.
     */
    private static final Set<String> FOUL_PLAY_MOVE_IDS = Set.of("foulplay");

    /**
     * NONE is the only value that lets a status move through the immunity check in
     * statusOpeningBias.
     */
    private enum ImmuneReason {
        NONE,
        DAMAGE_IMMUNE,
        STATUS_IMMUNE
    }

    /**
     * Once this reaches 2, statusOpeningBias adds a repeat bonus that grows with the streak.
     */
    private int sameMoveStreak = 0;

    /**
     * Returns 0 for non-damaging moves and for any effectiveness of 0 or less, so immune targets
     * never produce a damage figure.
     */
    private double estimateDamage(
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            double effectiveness) {
        if (!isDamagingMove(moveTemplate) || effectiveness <= 0) {
            return 0;
        }

        // Fixed-damage moves return here, so none of the stat, STAB, weather or item multipliers
        // apply to them.
        Double fixedDamage = estimateFixedDamage(moveId, attacker, target);
        if (fixedDamage != null) {
            return fixedDamage;
        }

        String normalizedMoveId = normalizeKey(moveId);
        boolean physicalMove = isEffectivelyPhysicalMove(normalizedMoveId, moveTemplate, attacker,
                attackerBattlePokemon, battle);
        boolean specialMove = !physicalMove;
        ElementalType moveType = resolveMoveType(moveId, moveTemplate, attacker, attackerBattlePokemon, battle);
        Stat attackingStatKey = resolveAttackingStat(moveId, moveTemplate, attacker, attackerBattlePokemon, target,
                targetBattlePokemon, battle);
        Stat defendingStatKey = resolveDefendingStat(moveId, moveTemplate, attacker, attackerBattlePokemon, target,
                targetBattlePokemon, battle);
        // The source Pokemon and its battle state must switch together, or the target's base stat
        // would be read with the attacker's boosts.
        Pokemon attackingStatSource = FOUL_PLAY_MOVE_IDS.contains(normalizedMoveId) ? target : attacker;
        BattlePokemon attackingStatBattlePokemon = FOUL_PLAY_MOVE_IDS.contains(normalizedMoveId) ? targetBattlePokemon
                : attackerBattlePokemon;

        double power = resolveEffectivePower(moveId, moveTemplate, attacker, attackerBattlePokemon, target,
                targetBattlePokemon, battle);
        // A resolved power of zero or less ends the estimate before any multiplier can turn it
        // into a nonzero value.
        if (power <= 0.0) {
            return 0.0;
        }

        power *= resolveAttackerAbilityPowerMultiplier(moveId, moveTemplate, attacker, target, moveType, battle, power,
                effectiveness, physicalMove, specialMove);
        power *= resolveAttackerItemPowerMultiplier(moveId, moveTemplate, attacker, moveType);

        double attackingStat = getBattleAdjustedStat(attackingStatSource, attackingStatBattlePokemon, attackingStatKey,
                hasAbility(target, "unaware"));
        attackingStat *= resolveAttackerAbilityStatMultiplier(attacker, attackerBattlePokemon, battle, attackingStatKey,
                moveType, physicalMove, specialMove, FOUL_PLAY_MOVE_IDS.contains(normalizedMoveId));
        attackingStat *= resolveAttackerItemStatMultiplier(attacker, attackerBattlePokemon, battle, attackingStatKey,
                FOUL_PLAY_MOVE_IDS.contains(normalizedMoveId));

        double defendingStat = getBattleAdjustedStat(target, targetBattlePokemon, defendingStatKey,
                hasAbility(attacker, "unaware"));
        defendingStat *= resolveDefenderAbilityStatMultiplier(target, targetBattlePokemon, battle, defendingStatKey,
                physicalMove, specialMove);
        defendingStat *= resolveDefenderItemStatMultiplier(target, targetBattlePokemon, battle, defendingStatKey,
                physicalMove, specialMove);

        // The floor of 1 keeps a zero defence from dividing by zero. The clamp then bounds the
        // ratio; with a range of 0.5 to 2.0, 300/100 = 3.0 becomes 2.0.
        double atkDefRatio = attackingStat / Math.max(1.0, defendingStat);
        atkDefRatio = Math.max(settings.minAtkDefRatio, Math.min(atkDefRatio, settings.maxAtkDefRatio));

        double stab = resolveStabMultiplier(attacker, moveType);

        // Burn halves physical damage, except for facade or an attacker with guts.
        double burnModifier = (physicalMove && isBurned(attacker, attackerBattlePokemon)
                && !"facade".equals(normalizedMoveId)
                && !hasAbility(attacker, "guts")) ? 0.5 : 1.0;

        double adjustedEffectiveness = effectiveness
                * resolveAttackerAbilityEffectivenessMultiplier(attacker, effectiveness)
                * resolveDefenderAbilityEffectivenessMultiplier(target, moveType, effectiveness);
        double abilityDamageMultiplier = resolveDefenderAbilityDamageMultiplier(moveId, moveTemplate, target, moveType,
                effectiveness, physicalMove, specialMove);
        double weatherDamageMultiplier = resolveWeatherDamageMultiplier(moveId, moveType, battle);
        double fieldPowerDampeningMultiplier = resolveFieldPowerDampeningMultiplier(moveType, battle);
        double itemDamageMultiplier = resolveDefenderItemDamageMultiplier(normalizedMoveId, target, moveType,
                effectiveness, physicalMove, specialMove);
        double multiHitMultiplier = expectedMultiHitCount(normalizedMoveId, attacker);
        double estimatedDamage = power * atkDefRatio * adjustedEffectiveness * stab * burnModifier
                * abilityDamageMultiplier * weatherDamageMultiplier * fieldPowerDampeningMultiplier
                * itemDamageMultiplier * multiHitMultiplier;

        // At 0.999 or more of full HP a lethal single hit is capped one below current health; with
        // 120 HP and a 200 estimate the result is 119. Multi-hit moves are left uncapped.
        if (hasHeldItem(target, "focus_sash") && targetHpFraction(target) >= 0.999f
                && estimatedDamage >= target.getCurrentHealth()
                && !MULTI_HIT_MOVE_IDS.contains(normalizedMoveId)) {
            estimatedDamage = Math.max(1.0, target.getCurrentHealth() - 1.0);
        }

        return estimatedDamage;
    }

    private double statusOpeningBias(InBattleMove move, MoveTemplate moveTemplate, Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target, @Nullable ActiveBattlePokemon targetActive, PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        // Returns an additive score bias for using a status or utility move now, 0 when the move
        // does not qualify.
        String moveId = move.getId();
        String normalizedMoveId = normalizeKey(moveId);

        boolean priorityLingeringTrapMove = isPriorityLingeringTrapMove(normalizedMoveId);
        // Damaging moves get no bias, except priority lingering trap moves, which continue through
        // the trap branch.
        if (isDamagingMove(moveTemplate) && !priorityLingeringTrapMove) {
            return 0.0;
        }

        String statusKey = resolveEvaluatedStatusMoveKey(normalizedMoveId, attacker, attackerBattlePokemon);
        boolean tacticalUtilityMove = isRecognizedTacticalUtilityMove(normalizedMoveId);
        boolean statusPressureUtilityMove = isStatusPressureUtilityMove(normalizedMoveId);
        boolean setupUtilityMove = isSetupUtilityMoveId(normalizedMoveId);
        boolean fieldSetupUtilityMove = FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId);
        boolean priorityWeatherMove = isPriorityWeatherUtilityMove(normalizedMoveId);
        boolean priorityTerrainMove = isPriorityTerrainUtilityMove(normalizedMoveId);

        if (statusKey == null && !tacticalUtilityMove && !statusPressureUtilityMove && !setupUtilityMove
                && !fieldSetupUtilityMove && !priorityWeatherMove && !priorityTerrainMove && !priorityLingeringTrapMove) {
            return 0.0;
        }

        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        // A target that already has a major status gains nothing from another status move.
        if (statusKey != null && hasAnyMajorStatus(target, targetBattlePokemon)) {
            return 0.0;
        }

        // Status moves are dropped against immune targets; every other kind of
        // utility move must show it is useful in the current board state.
        if (statusKey != null) {
            // Both immunity checks must pass; either one alone can veto the move.
            if (determineImmuneReason(moveId, moveTemplate, attacker, target, targetActive, battle) != ImmuneReason.NONE) {
                return 0.0;
            }
            if (isHardImmune(moveId, moveTemplate, attacker, target,
                    targetActive != null ? targetActive.getBattlePokemon() : null)) {
                return 0.0;
            }
        } else if (statusPressureUtilityMove) {
            if (!isUsefulStatusPressureUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                    targetBattlePokemon, battle)) {
                return 0.0;
            }
        } else if (setupUtilityMove) {
            if (!isUsefulSetupUtilityMove(normalizedMoveId, attackerBattlePokemon, attacker, target, targetBattlePokemon)) {
                return 0.0;
            }
        } else if (fieldSetupUtilityMove) {
            // In this chain the board score only acts as a gate. It is computed again further down
            // to size the bonus.
            double boardUtilityScore = scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon,
                    target, targetActive != null ? targetActive.getBattlePokemon() : null, battle, availableMoves);
            if (boardUtilityScore <= 0.0) {
                return 0.0;
            }
        } else if (priorityWeatherMove) {
            double boardUtilityScore = scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon,
                    target, targetActive != null ? targetActive.getBattlePokemon() : null, battle, availableMoves);
            if (boardUtilityScore <= 0.0) {
                return 0.0;
            }
        } else if (priorityTerrainMove) {
            double boardUtilityScore = scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon,
                    target, targetActive != null ? targetActive.getBattlePokemon() : null, battle, availableMoves);
            if (boardUtilityScore <= 0.0) {
                return 0.0;
            }
        } else if (priorityLingeringTrapMove) {
            // Trap scoring needs the foe side, so without a side the move gets no bias.
            BattleSide allySide = getSide(attackerBattlePokemon);
            BattleSide foeSide = allySide != null ? allySide.getOppositeSide() : null;
            if (foeSide == null) {
                return 0.0;
            }
            double trapUtilityScore = scoreDamagingLingeringTrapMove(normalizedMoveId, attacker, attackerBattlePokemon,
                    target, targetBattlePokemon, battle, foeSide, availableMoves);
            if (trapUtilityScore <= 0.0) {
                return 0.0;
            }
        } else {
            if (!isUsefulTacticalUtilityMove(normalizedMoveId, attacker, target, targetBattlePokemon)) {
                return 0.0;
            }
        }

        int viableDamageMoves = countViableDamagingMoves(attacker, attackerBattlePokemon, target, targetActive, battle,
                availableMoves);
        boolean anyLikelyKo = hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon,
                battle, availableMoves);
        float targetHp = targetHpFraction(target);

        // The first matching category sets the multiplier. Setup is tested after trap here but
        // before field setup in the gating chain, so a move in both groups passes the setup gate
        // and takes the field-setup 0.90.
        double tacticalMultiplier = statusKey != null ? 1.0
                : statusPressureUtilityMove ? 0.82
                        : fieldSetupUtilityMove ? 0.90
                                : priorityWeatherMove ? 1.0
                                        : priorityTerrainMove ? 0.95
                                                : priorityLingeringTrapMove ? 0.90
                                                : setupUtilityMove ? 0.75 : 0.70;

        double bonus = 0.0;

        // One or no usable damaging move makes an opening status or utility move relatively more
        // worth it.
        if (viableDamageMoves <= 1) {
            bonus += settings.statusOpeningSingleDamageBonus * tacticalMultiplier;
        }

        // With a likely KO available and the target at or below the low-HP threshold, a penalty
        // replaces the bonus; non-status moves take 90% of it.
        if (!anyLikelyKo) {
            bonus += settings.statusOpeningNoKoBonus * tacticalMultiplier;
        } else if (targetHp <= settings.statusOpeningKoLowHpThreshold) {
            bonus -= settings.statusOpeningKoLowHpPenalty * (statusKey == null ? 0.90 : 1.0);
        }

        if (targetHp >= settings.statusOpeningHighHpThreshold) {
            bonus += settings.statusOpeningHighHpBonus * (statusKey == null ? 0.85 : 1.0);
        }

        String normalizedStatus = statusKey != null ? normalizeKey(statusKey) : "";
        boolean paralysisMove = "par".equals(normalizedStatus) || "paralysis".equals(normalizedStatus);
        boolean poisonStatusMove = "poison".equals(normalizedStatus) || "tox".equals(normalizedStatus)
                || "toxic".equals(normalizedStatus);
        boolean speedControlMove = SPEED_CONTROL_UTILITY_MOVES.contains(normalizedMoveId);

        // The speed bonus applies only while the attacker is strictly slower than the target.
        if ((paralysisMove || speedControlMove)
                && getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED) < getBattleAdjustedStat(target,
                        targetActive != null ? targetActive.getBattlePokemon() : null, Stats.SPEED)) {
            bonus += settings.statusOpeningParalysisSpeedBonus;
        }

        // The poison plan bonus applies only to these three moves, even when another move resolves
        // to a poison status.
        if (poisonStatusMove
                && ("toxic".equals(normalizedMoveId) || "poisonpowder".equals(normalizedMoveId)
                        || "poisongas".equals(normalizedMoveId))) {
            bonus += toxicPlanPressureBonus(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle,
                    availableMoves);

            // Higher target HP gives a larger share: 85% at or above the high threshold, 40% from
            // 0.45 up, and nothing below that.
            if (targetHp >= settings.statusOpeningHighHpThreshold) {
                bonus += settings.statusOpeningParalysisSpeedBonus * 0.85;
            } else if (targetHp >= 0.45f) {
                bonus += settings.statusOpeningParalysisSpeedBonus * 0.40;
            }

            if (!anyLikelyKo) {
                bonus += settings.statusOpeningParalysisSpeedBonus * 0.55;
            }
        }

        // The board or setup score is recomputed and scaled per category: 0.55 field, 0.70
        // weather, 0.55 terrain, 0.90 trap.
        if (setupUtilityMove) {
            bonus += projectedSetupPressureBonus(normalizedMoveId, attacker, attackerBattlePokemon, target,
                    targetBattlePokemon, battle, availableMoves);
        } else if (fieldSetupUtilityMove) {
            bonus += scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                    targetBattlePokemon, battle, availableMoves) * 0.55;
        } else if (priorityWeatherMove) {
            bonus += scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                    targetBattlePokemon, battle, availableMoves) * 0.70;
        } else if (priorityTerrainMove) {
            bonus += scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                    targetBattlePokemon, battle, availableMoves) * 0.55;
        } else if (priorityLingeringTrapMove) {
            BattleSide allySide = getSide(attackerBattlePokemon);
            BattleSide foeSide = allySide != null ? allySide.getOppositeSide() : null;
            if (foeSide != null) {
                bonus += scoreDamagingLingeringTrapMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                        targetBattlePokemon, battle, foeSide, availableMoves) * 0.90;
            }
        }

        if (sameMoveStreak >= 2) {
            // For a streak of 3 this adds base + 3 × per-streak, scaled by the tactical
            // multiplier.
            bonus += (settings.statusOpeningRepeatBaseBonus
                    + (sameMoveStreak * settings.statusOpeningRepeatPerStreakBonus)) * tacticalMultiplier;
        }

        // The profile bonus is always added, even when the penalties have already driven the total
        // below zero.
        bonus += settings.statusOpeningProfileBonus * tacticalMultiplier;
        return bonus;
    }

    private double projectedSetupPressureBonus(String normalizedSetupMoveId, Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon, Pokemon target, @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle, List<InBattleMove> availableMoves) {
        // A missing or empty boost entry means the move has no known stat changes and earns
        // nothing.
        Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizedSetupMoveId);

        if (boosts == null || boosts.isEmpty()) {
            return 0.0;
        }

        int attackBoost = positiveBoostAmount(boosts, Stats.ATTACK);
        int specialAttackBoost = positiveBoostAmount(boosts, Stats.SPECIAL_ATTACK);
        int speedBoost = positiveBoostAmount(boosts, Stats.SPEED);

        // Only positive Attack, Special Attack or Speed boosts count, so a move that only raises
        // defences scores 0.
        if (attackBoost <= 0 && specialAttackBoost <= 0 && speedBoost <= 0) {
            return 0.0;
        }

        boolean hasOffensiveBoost = attackBoost > 0 || specialAttackBoost > 0;
        double currentBestDamage = 0.0;
        double projectedBestDamage = 0.0;

        if (hasOffensiveBoost) {
            // Immune and zero-damage moves are skipped. The current and projected bests may come
            // from different moves.
            for (InBattleMove candidate : availableMoves) {
                MoveTemplate template = resolveMoveTemplate(candidate.getId());
                if (template == null || !isDamagingMove(template)) {
                    continue;
                }

                ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon,
                        battle);
                double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
                if (effectiveness <= 0.0) {
                    continue;
                }

                double currentEstimate = estimateDamage(candidate.getId(), template, attacker, attackerBattlePokemon,
                        target, targetBattlePokemon, battle, effectiveness);
                if (currentEstimate <= 0.0) {
                    continue;
                }

                currentBestDamage = Math.max(currentBestDamage, currentEstimate);
                double projectedEstimate = currentEstimate
                        * projectedSetupDamageMultiplier(template, attackerBattlePokemon, boosts);
                projectedBestDamage = Math.max(projectedBestDamage, projectedEstimate);
            }
        }

        double bonus = 0.0;

        // The boost must add more than 1 HP of projected damage to count at all.
        if (hasOffensiveBoost && currentBestDamage > 0.0 && projectedBestDamage > currentBestDamage + 1.0) {
            // The floor of 1 keeps the ratios finite against a target at 0 HP.
            double targetHealth = Math.max(1.0, target.getCurrentHealth());
            double currentRatio = currentBestDamage / targetHealth;
            double projectedRatio = projectedBestDamage / targetHealth;

            if (currentRatio <= 0.90) {
                // The gain term is capped at 160. Going from 100 to 250 damage adds 150 × 0.45 =
                // 67.5.
                bonus += Math.min(160.0, (projectedBestDamage - currentBestDamage) * 0.45);
            }

            // +150 when the boost turns a non-KO into a projected KO, or +60 when it lifts a hit
            // from at most 65% to at least 85% of remaining HP.
            if (currentRatio <= 0.85 && projectedRatio >= 1.0) {
                bonus += 150.0;
            } else if (currentRatio <= 0.65 && projectedRatio >= 0.85) {
                bonus += 60.0;
            }
        }

        if (speedBoost > 0) {
            double currentSpeed = getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED);
            double projectedSpeed = getBattleAdjustedStatWithProjectedBoosts(attacker, attackerBattlePokemon,
                    Stats.SPEED, boosts);
            double targetSpeed = getBattleAdjustedStat(target, targetBattlePokemon, Stats.SPEED);

            // The largest speed bonus goes to a boost that moves the attacker from not faster to
            // strictly faster. Staying slower still earns 16, and already being faster earns 10
            // only while both sides are healthy.
            if (currentSpeed <= targetSpeed && projectedSpeed > targetSpeed) {
                bonus += 40.0;
            } else if (currentSpeed < targetSpeed) {
                bonus += 16.0;
            } else if (targetHpFraction(attacker) >= 0.55f
                    && targetHpFraction(target) >= settings.statusOpeningHighHpThreshold) {
                bonus += 10.0;
            }
        }

        // An offensive boost earns a flat 18 only while the attacker is at 70% HP or more and the
        // target at 65% or more.
        if ((attackBoost > 0 || specialAttackBoost > 0)
                && targetHpFraction(attacker) >= 0.70f
                && targetHpFraction(target) >= 0.65f) {
            bonus += 18.0;
        }

        return bonus;
    }

}
