package com.github.ralvivel.wildbattleapi.impl.ai;

import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Battle AI that scores utility and status moves for a wild Pokémon. Every scorer returns an
 * additive heuristic: positive values favour the move, negative values disfavour it, and 0 leaves
 * it neutral.
 */
public class SmartWildBattleAI implements BattleAI {

    private final WildBattleAPIConfig.AISettings settings;

    /**
     * Starts at full HP, so the low-HP check in scoreStatusMove cannot fire from this field until
     * it is lowered.
     */
    private float lastKnownOpponentHpFraction = 1.0F;

    private static final Set<String> SUBSTITUTE_UTILITY_MOVES = Set.of("substitute");

    private static final Set<String> PROTECT_UTILITY_MOVES = Set.of(
            "protect",
            "detect",
            "kingsshield",
            "spikyshield",
            "banefulbunker",
            "obstruct",
            "silktrap",
            "burningbulwark"
    );

    private static final Set<String> SPEED_CONTROL_UTILITY_MOVES = Set.of(
            "bulldoze",
            "cottonspore",
            "electroweb",
            "icywind",
            "lowsweep",
            "mudshot",
            "rocktomb",
            "scaryface",
            "stringshot"
    );

    /**
     * Holds the same ids as PROTECT_UTILITY_MOVES, but it is matched against the target's active
     * volatile effects rather than against known moves.
     */
    private static final Set<String> PROTECT_VOLATILE_EFFECT_IDS = Set.of(
            "banefulbunker",
            "burningbulwark",
            "detect",
            "kingsshield",
            "obstruct",
            "protect",
            "silktrap",
            "spikyshield"
    );

    /**
     * Scores healing moves. A general HP and danger assessment comes first, then move-specific
     * tweaks, then a scaled-down penalty for passing up a likely knockout.
     */
    private double scoreRecoveryUtilityMove(String normalizedMoveId, Pokemon attacker,
                                            @Nullable BattlePokemon attackerBattlePokemon,
                                            @Nullable Pokemon target,
                                            @Nullable BattlePokemon targetBattlePokemon,
                                            @Nullable PokemonBattle battle,
                                            List<InBattleMove> availableMoves) {
        // targetHpFraction works on any Pokémon. Here it measures the attacker's own HP.
        double selfHp = targetHpFraction(attacker);
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        double score = 0.0;

        if (hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
            score += 10.0;
        }

        // The HP bands are exclusive and the first match wins. For example, 30% HP facing an
        // estimated 80% incoming hit gives 60 + 48 = 108 before any move-specific changes.
        if (selfHp <= 0.25) {
            score += 92.0;
        } else if (selfHp <= 0.4F) {
            score += 60.0;
        } else if (selfHp <= 0.55F) {
            score += 34.0;
        } else if (selfHp <= 0.7F) {
            score += 12.0;
        } else if (selfHp >= 0.9F && !hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
            score -= 42.0;
        }

        if (incomingFraction >= 0.75) {
            score += 48.0;
        } else if (incomingFraction >= 0.50) {
            score += 26.0;
        } else if (incomingFraction <= 0.20) {
            score -= 6.0;
        }

        if (hasPassiveRecoveryItem(attacker) && selfHp >= 0.55F) {
            score -= 8.0;
        }
        if (hasEmergencySafetyNet(attacker)) {
            // At full HP the safety net is intact, so healing is discouraged more (14 instead of
            // 4).
            score -= selfHp >= 0.999F ? 14.0 : 4.0;
        }

        switch (normalizedMoveId) {
            case "wish" -> {
                // Wish starts at a net −8. It only turns positive (+10) when a protect-style move
                // can cover the delay.
                score -= 8.0;
                if (hasProtectSynergyMove(availableMoves)) {
                    score += 18.0;
                }
            }
            case "rest" -> {
                // Rest starts at −12, becomes +14 while statused, and drops to −36 when healthy at
                // 70% HP or more with no status.
                score -= 12.0;
                if (hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
                    score += 26.0;
                }
                if (selfHp >= 0.7F && !hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
                    score -= 24.0;
                }
            }
            case "strengthsap" -> {
                // Strength Sap is only adjusted when the target is known. Otherwise it keeps the
                // general score.
                if (target != null) {
                    if (isLikelyPhysicalAttacker(target)) {
                        score += 24.0;
                    } else if (isLikelySpecialAttacker(target)) {
                        score -= 10.0;
                    }
                    if (target.getStat(Stats.ATTACK) >= 100) {
                        score += 12.0;
                    }
                }
            }
            case "painsplit" -> {
                if (target == null) {
                    score -= 20.0;
                } else {
                    score += targetHpFraction(target) > selfHp ? 24.0 : -12.0;
                    if (target.getMaxHealth() > attacker.getMaxHealth()) {
                        score += 10.0;
                    }
                }
            }
            default -> {
            }
        }

        if (target != null) {
            if (residualPressureScore(target, targetBattlePokemon) > 0.0) {
                score += 10.0;
            }
            // Passing true lets closingPressurePenalty cut its value to 35% when the attacker is
            // in danger. The result is then scaled again by 0.55.
            score -= closingPressurePenalty(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    availableMoves,
                    true
            ) * 0.55;
        }

        return score;
    }

    /**
     * Scores pure status-cure moves. "refresh" cures only the user. Other ids gain value per
     * statused party member.
     */
    private double scoreStatusCureUtilityMove(String normalizedMoveId, Pokemon attacker,
                                              @Nullable BattlePokemon attackerBattlePokemon,
                                              @Nullable Pokemon target,
                                              @Nullable BattlePokemon targetBattlePokemon,
                                              @Nullable PokemonBattle battle,
                                              List<InBattleMove> availableMoves) {
        if (!canBenefitFromStatusCureMove(normalizedMoveId, attacker, attackerBattlePokemon)) {
            // When a cure would do nothing, the immune penalty is returned before any other
            // scoring.
            return -settings.immunePenalty;
        }

        double selfHp = targetHpFraction(attacker);
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        double score = 0.0;
        int partyStatuses = countStatusedPartyPokemon(attackerBattlePokemon);
        String selfStatus = currentStatusKey(attacker, attackerBattlePokemon);

        if ("refresh".equals(normalizedMoveId)) {
            score += 80.0;
            score += selfStatusCureValue(
                    selfStatus,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle
            );
        } else {
            // For example, two statused party members give 56 + 2 × 24 + 30 = 134, plus the
            // attacker's own cure value if it is statused.
            score += 56.0 + partyStatuses * 24.0;
            if (!selfStatus.isBlank()) {
                score += selfStatusCureValue(
                        selfStatus,
                        attacker,
                        attackerBattlePokemon,
                        target,
                        targetBattlePokemon,
                        battle
                );
            }
            if (partyStatuses >= 2) {
                score += 30.0;
            }
        }

        if (selfHp <= 0.55F) {
            score += 24.0;
        }
        if (incomingFraction >= 0.50) {
            score += 20.0;
        } else if (incomingFraction >= 0.30) {
            score += 10.0;
        }

        score -= closingPressurePenalty(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves,
                false
        ) * 0.20;
        return score;
    }

    /**
     * Returns 0 rather than a penalty when the move is not a cure or cannot help. This leaves a
     * damaging move's other score untouched.
     */
    private double scoreDamagingStatusCureMove(String normalizedMoveId, Pokemon attacker,
                                               @Nullable BattlePokemon attackerBattlePokemon,
                                               @Nullable Pokemon target,
                                               @Nullable BattlePokemon targetBattlePokemon,
                                               @Nullable PokemonBattle battle) {
        if (!isDamagingStatusCureMove(normalizedMoveId)
                || !canBenefitFromStatusCureMove(normalizedMoveId, attacker, attackerBattlePokemon)) {
            return 0.0;
        }

        double score = 0.0;
        int partyStatuses = countStatusedPartyPokemon(attackerBattlePokemon);
        String selfStatus = currentStatusKey(attacker, attackerBattlePokemon);
        if (!selfStatus.isBlank()) {
            score += selfStatusCureValue(
                    selfStatus,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle
            );
        }

        // Party members other than the attacker that would also be cured
        int allyStatuses = Math.max(0, partyStatuses - (selfStatus.isBlank() ? 0 : 1));
        if (allyStatuses > 0) {
            // For example, two statused allies add 42 + 2 × 18 = 78.
            score += 42.0 + allyStatuses * 18.0;
        }
        return score;
    }

    /**
     * Scores Substitute. It is ruled out when one is already up or when HP is too low to pay for
     * it.
     */
    private double scoreSubstituteUtilityMove(Pokemon attacker,
                                              @Nullable BattlePokemon attackerBattlePokemon,
                                              @Nullable Pokemon target,
                                              @Nullable BattlePokemon targetBattlePokemon,
                                              @Nullable PokemonBattle battle,
                                              List<InBattleMove> availableMoves) {
        if (attackerBattlePokemon != null && hasVolatileContext(attackerBattlePokemon, "substitute")) {
            return -settings.immunePenalty;
        }

        double selfHp = targetHpFraction(attacker);
        // At or below a quarter of max HP, Substitute cannot be afforded.
        if (selfHp <= 0.25) {
            return -settings.immunePenalty;
        }

        // The bands are ≥80% → 22, ≥60% → 10, otherwise −6.
        double score = selfHp >= 0.8F ? 22.0 : selfHp >= 0.6F ? 10.0 : -6.0;
        if (hasPassiveRecoveryItem(attacker)) {
            score += 10.0;
        }
        if (hasProtectSynergyMove(availableMoves)) {
            score += 6.0;
        }

        if (target != null) {
            double incomingFraction = bestEstimatedIncomingDamageFraction(
                    target,
                    targetBattlePokemon,
                    attacker,
                    attackerBattlePokemon,
                    battle
            );
            if (incomingFraction <= 0.35) {
                score += 18.0;
            } else if (incomingFraction >= 0.75) {
                score -= 18.0;
            }

            double residualPressure = residualPressureScore(target, targetBattlePokemon);
            if (residualPressure > 0.0) {
                // Only positive residual pressure counts, at 70% weight.
                score += residualPressure * 0.7;
            }
            if (countKnownNonDamagingMoves(target) >= 2) {
                score += 12.0;
            }

            score -= closingPressurePenalty(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    availableMoves,
                    false
            ) * 0.60;
        }

        return score;
    }

    /**
     * Scores moves that restrict the target's options. A null target gives −20. An unrecognised id
     * returns 0 before the shared HP bonus and closing penalty apply.
     */
    private double scoreStatusPressureUtilityMove(String normalizedMoveId, Pokemon attacker,
                                                  @Nullable BattlePokemon attackerBattlePokemon,
                                                  @Nullable Pokemon target,
                                                  @Nullable BattlePokemon targetBattlePokemon,
                                                  @Nullable PokemonBattle battle,
                                                  List<InBattleMove> availableMoves) {
        if (target == null) {
            return -20.0;
        }

        double score = 0.0;
        int nonDamagingMoves = countKnownNonDamagingMoves(target);
        int damagingMoves = countKnownDamagingMoves(target);
        int recoveryMoves = countKnownRecoveryMoves(target);
        int setupMoves = countKnownNonDamagingSetupMoves(target);
        int protectMoves = countKnownMovesInSet(target, PROTECT_UTILITY_MOVES);
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );

        switch (normalizedMoveId) {
            case "taunt" -> {
                // For example, two known non-damaging moves and one recovery move give 14 + 28 +
                // 10 = 52 before the danger bonus.
                score += 14.0 + nonDamagingMoves * 14.0 + recoveryMoves * 10.0
                        + setupMoves * 10.0 + protectMoves * 8.0;
                if (incomingFraction >= 0.40) {
                    score += 12.0;
                }
            }
            case "encore" -> {
                score += 10.0 + recoveryMoves * 6.0 + setupMoves * 8.0 + protectMoves * 10.0;
                if (targetBattlePokemon != null) {
                    score += totalPositiveBoostStages(targetBattlePokemon) * 6.0;
                    // The bonus applies when the target is currently protected or behind a
                    // Substitute.
                    if (hasAnyVolatileContext(targetBattlePokemon, PROTECT_VOLATILE_EFFECT_IDS)
                            || hasVolatileContext(targetBattlePokemon, "substitute")) {
                        score += 18.0;
                    }
                }
            }
            case "disable" -> {
                // Disable and Torment gain value as the target's damaging movepool shrinks: ≤1
                // move gives the top value, 2 gives the middle, 3 or more gives the least.
                score += damagingMoves <= 1 ? 42.0 : damagingMoves == 2 ? 24.0 : 8.0;
                if (incomingFraction >= 0.45) {
                    score += 16.0;
                }
            }
            case "torment" -> {
                score += damagingMoves <= 1 ? 36.0 : damagingMoves == 2 ? 20.0 : 6.0;
                if (hasKnownChoiceItem(target)) {
                    score += 28.0;
                }
                if (incomingFraction >= 0.45) {
                    score += 12.0;
                }
            }
            default -> {
                return 0.0;
            }
        }

        if (targetHpFraction(target) >= settings.statusOpeningHighHpThreshold) {
            score += 8.0;
        }
        // This scorer applies the closing penalty at full weight. The other scorers scale it by
        // 0.55, 0.20, 0.60 or 0.90.
        score -= closingPressurePenalty(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves,
                false
        );
        return score;
    }

    // Penalty for spending a turn on utility when an attack could likely finish the target
    private double closingPressurePenalty(Pokemon attacker,
                                          @Nullable BattlePokemon attackerBattlePokemon,
                                          @Nullable Pokemon target,
                                          @Nullable BattlePokemon targetBattlePokemon,
                                          @Nullable PokemonBattle battle,
                                          List<InBattleMove> availableMoves,
                                          boolean defensiveMove) {
        if (target == null || availableMoves == null || availableMoves.isEmpty()) {
            return 0.0;
        }

        double targetHp = targetHpFraction(target);
        double selfHp = targetHpFraction(attacker);
        double bestDamageFraction = bestEstimatedDamageFraction(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves
        );
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        double penalty = 0.0;

        // The tiers are exclusive, checked from strongest to weakest, so at most one of 60, 28 or
        // 16 applies.
        if (hasLikelyKoDamageOption(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves) && targetHp <= 0.6F) {
            penalty += 60.0;
        } else if (bestDamageFraction >= 0.90 && targetHp <= 0.7F) {
            penalty += 28.0;
        } else if (bestDamageFraction >= 0.70 && selfHp >= 0.6F && targetHp <= 0.55F) {
            penalty += 16.0;
        }

        // For a defensive move under threat, the penalty keeps 35% of its value. For example, 60
        // becomes 21.
        if (defensiveMove && (selfHp <= 0.35F || incomingFraction >= 0.55)) {
            penalty *= 0.35;
        }
        return penalty;
    }

    /**
     * Rewards stalling while foe-side or field conditions that favour the target are about to
     * expire. Fewer remaining turns give a larger bonus.
     */
    private double stallableOpponentWindowScore(Pokemon attacker,
                                                @Nullable BattlePokemon attackerBattlePokemon,
                                                @Nullable Pokemon target,
                                                @Nullable BattlePokemon targetBattlePokemon,
                                                @Nullable PokemonBattle battle,
                                                BattleSide foeSide) {
        double score = 0.0;

        int foeTailwindTurns = remainingSideConditionTurns(
                foeSide,
                battle,
                BattleContext.Type.TAILWIND,
                "tailwind",
                4
        );
        // Tailwind only counts when the target is currently faster than the attacker.
        if (foeTailwindTurns > 0 && target != null
                && getEffectiveSpeedStat(target, targetBattlePokemon, battle)
                > getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
            score += foeTailwindTurns <= 1 ? 20.0 : 12.0;
        }

        int foeReflectTurns = remainingSideConditionTurns(
                foeSide,
                battle,
                BattleContext.Type.SCREEN,
                "reflect",
                5
        );
        int foeLightScreenTurns = remainingSideConditionTurns(
                foeSide,
                battle,
                BattleContext.Type.SCREEN,
                "lightscreen",
                5
        );
        int foeVeilTurns = remainingSideConditionTurns(
                foeSide,
                battle,
                BattleContext.Type.SCREEN,
                "auroraveil",
                5
        );
        // Screens are scored once, using whichever screen lasts longest.
        int foeScreenTurns = Math.max(foeVeilTurns, Math.max(foeReflectTurns, foeLightScreenTurns));
        if (foeScreenTurns > 0) {
            score += foeScreenTurns <= 1 ? 18.0 : 10.0;
        }

        int roomTurns = remainingBattleConditionTurns(battle, BattleContext.Type.ROOM, "trickroom", 5);
        // Trick Room reverses speed order, so it counts against the attacker only when the
        // attacker is the faster one.
        if (roomTurns > 0 && target != null
                && getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)
                > getEffectiveSpeedStat(target, targetBattlePokemon, battle)) {
            score += roomTurns <= 1 ? 22.0 : 12.0;
        }

        int weatherTurns = remainingBattleConditionTurns(battle, BattleContext.Type.WEATHER, currentWeatherId(battle), 5);
        // Weather is only considered in its last two turns, and only when it helps the target
        // more. For example, a benefit gap of 20 adds 6 + 10 = 16.
        if (weatherTurns > 0 && weatherTurns <= 2 && target != null) {
            double targetWeatherBenefit = currentWeatherBenefitScore(target, targetBattlePokemon, battle);
            double attackerWeatherBenefit = currentWeatherBenefitScore(attacker, attackerBattlePokemon, battle);
            if (targetWeatherBenefit > attackerWeatherBenefit) {
                score += 6.0 + (targetWeatherBenefit - attackerWeatherBenefit) * 0.50;
            }
        }

        int terrainTurns = remainingBattleConditionTurns(battle, BattleContext.Type.TERRAIN, currentTerrainId(battle), 5);
        // Terrain uses the same rule as weather above.
        if (terrainTurns > 0 && terrainTurns <= 2 && target != null) {
            double targetTerrainBenefit = currentTerrainBenefitScore(target, targetBattlePokemon, battle);
            double attackerTerrainBenefit = currentTerrainBenefitScore(attacker, attackerBattlePokemon, battle);
            if (targetTerrainBenefit > attackerTerrainBenefit) {
                score += 6.0 + (targetTerrainBenefit - attackerTerrainBenefit) * 0.50;
            }
        }

        return score;
    }

    /**
     * Scores speed-control and other tactical moves. Returns 0 without a target.
     */
    private double scoreTacticalUtilityMove(String normalizedMoveId, Pokemon attacker, @Nullable Pokemon target) {
        if (target == null) {
            return 0.0;
        }

        float targetHp = targetHpFraction(target);
        double score = 12.0;

        if (targetHp >= settings.statusOpeningHighHpThreshold) {
            score += 14.0;
        } else if (targetHp <= settings.statusOpeningKoLowHpThreshold) {
            score -= 18.0;
        }

        if (SPEED_CONTROL_UTILITY_MOVES.contains(normalizedMoveId)) {
            // Raw speed stats are compared here, so boosts and field effects are ignored, unlike
            // the paralysis branch in scoreStatusMove.
            int attackerSpeed = attacker.getStat(Stats.SPEED);
            int targetSpeed = target.getStat(Stats.SPEED);
            if (targetSpeed > attackerSpeed) {
                score += settings.statusOpeningParalysisSpeedBonus * 0.55;
            } else if (targetSpeed == attackerSpeed) {
                score += settings.statusOpeningParalysisSpeedBonus * 0.20;
            } else {
                // Slowing a target that is already slower wastes the turn.
                score -= 16.0;
            }
        } else {
            score += 10.0;
        }
        return score;
    }

    /**
     * Scores moves that inflict a major status. A null target gives −8. Ids that map to no status
     * key score 0.
     */
    private double scoreStatusMove(String moveId, Pokemon attacker,
                                   @Nullable BattlePokemon attackerBattlePokemon,
                                   @Nullable Pokemon target,
                                   @Nullable BattlePokemon targetBattlePokemon,
                                   @Nullable PokemonBattle battle,
                                   List<InBattleMove> availableMoves) {
        if (target == null) {
            return -8.0;
        }

        double score = 0.0;
        String normalizedMoveId = normalizeKey(moveId);
        String statusKey = resolveStatusMoveKey(normalizedMoveId);
        if (statusKey == null) {
            return score;
        }

        if (!hasAnyMajorStatus(target, targetBattlePokemon)) {
            score += settings.statusNoStatusBonus;
        } else {
            score -= settings.statusAlreadyStatusPenalty;
        }
        // This large penalty is meant to outweigh any status bonus when the attacker should cure
        // itself first.
        if (hasUrgentSelfStatusCureOpportunity(attacker, attackerBattlePokemon, availableMoves)) {
            score -= 140.0;
        }

        // The penalty fires if either the current HP or the last recorded HP of the opponent is at
        // or below a quarter.
        if (targetHpFraction(target) <= 0.25F || lastKnownOpponentHpFraction <= 0.25F) {
            score -= settings.statusLowHpPenalty;
        }

        double closingPenalty = closingPressurePenalty(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves,
                false
        );
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        int targetRecoveryMoves = countKnownRecoveryMoves(target);
        int targetUtilityMoves = countKnownNonDamagingMoves(target);
        int targetSetupMoves = countKnownNonDamagingSetupMoves(target);
        int targetProtectMoves = countKnownMovesInSet(target, PROTECT_UTILITY_MOVES);

        switch (normalizeKey(normalizedMoveId)) {
            case "willowisp" -> {
                if (isLikelyPhysicalAttacker(target)) {
                    score += 24.0;
                } else if (isLikelySpecialAttacker(target)) {
                    score -= 12.0;
                }
                if (countKnownPhysicalDamagingMoves(target) >= 2) {
                    score += 12.0;
                }
                if (incomingFraction >= 0.45) {
                    score += 14.0;
                }
            }
            case "toxic", "poisonpowder", "poisongas" -> {
                if (targetHpFraction(target) >= 0.65F) {
                    score += 22.0;
                }
                score += targetRecoveryMoves * 10.0 + targetProtectMoves * 8.0;
                if (hasProtectSynergyMove(availableMoves) || hasLingeringTrapMove(availableMoves)
                        || hasMoveInAvailableSet(availableMoves, "leechseed")) {
                    score += 14.0;
                }
                score += toxicPlanPressureBonus(
                        attacker,
                        attackerBattlePokemon,
                        target,
                        targetBattlePokemon,
                        battle,
                        availableMoves
                );
            }
            case "thunderwave", "glare", "nuzzle", "stunspore" -> {
                // Under Trick Room, slowing the target helps it move first, so paralysis loses
                // value.
                if ("trickroom".equals(currentRoomId(battle))) {
                    score -= 16.0;
                } else if (getEffectiveSpeedStat(target, targetBattlePokemon, battle)
                        > getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
                    score += settings.statusOpeningParalysisSpeedBonus * 0.60;
                }
                score += paralysisPlanPressureBonus(
                        attacker,
                        attackerBattlePokemon,
                        target,
                        targetBattlePokemon,
                        battle,
                        availableMoves
                );
            }
            case "leechseed" -> {
                if (targetHpFraction(target) >= 0.60F) {
                    score += 20.0;
                }
                score += targetRecoveryMoves * 8.0 + targetUtilityMoves * 4.0;
                if (hasProtectSynergyMove(availableMoves) || hasPassiveRecoveryItem(attacker)
                        || SUBSTITUTE_UTILITY_MOVES.stream().anyMatch(id -> hasMoveInAvailableSet(availableMoves, id))) {
                    score += 14.0;
                }
            }
            default -> {
                // Ids without a specific case only gain extra value when their status is sleep.
                if (isSleepStatus(normalizeKey(statusKey))) {
                    score += targetUtilityMoves * 4.0;
                    score += targetSetupMoves * 6.0;
                    if (targetHpFraction(target) >= 0.60F) {
                        score += 10.0;
                    }
                }
            }
        }
        // Poison moves are excluded from this danger bonus. Their value comes from the long-term
        // toxic plan instead.
        if (incomingFraction >= 0.55 && !"toxic".equals(normalizedMoveId)
                && !"poisonpowder".equals(normalizedMoveId) && !"poisongas".equals(normalizedMoveId)) {
            score += 8.0;
        }

        // The closing penalty was computed before the switch and is applied at 90% weight.
        score -= closingPenalty * 0.90;
        return score;
    }

}
