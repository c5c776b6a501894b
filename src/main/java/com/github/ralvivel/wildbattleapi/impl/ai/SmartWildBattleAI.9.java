package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SmartWildBattleAI implements BattleAI {
    /**
     * The chosen move id, the target position string and its score.
     */
    private record MoveChoice(String moveId, String targetPnx, double score) {
    }

    /**
     * Volatile context names that show a binding trap is already on the target.
     */
    private static final Set<String> INFESTATION_EFFECT_CONTEXTS = Set.of(
            "infestation",
            "partiallytrapped",
            "partiallytrappinglock",
            "bind",
            "wrap",
            "firespin",
            "whirlpool",
            "clamp",
            "sandtomb",
            "magmastorm",
            "snaptrap",
            "thundercage");

    /**
     * Volatile context names that show the target is already grounded.
     */
    private static final Set<String> SMACKDOWN_EFFECT_CONTEXTS = Set.of(
            "smackdown",
            "grounded");

    /**
     * Move ids treated as lingering traps when checking reuse, repeats and recent selection.
     */
    private static final Set<String> LINGERING_TRAP_MOVE_IDS = Set.of(
            "infestation",
            "whirlpool",
            "sandtomb",
            "wrap",
            "bind",
            "firespin",
            "clamp",
            "magmastorm",
            "snaptrap",
            "thundercage");

    private static final Set<String> GROUNDING_EFFECT_MOVE_IDS = Set.of(
            "smackdown");

    private static final Set<String> STATUS_CURE_UTILITY_MOVES = Set.of(
            "refresh",
            "healbell",
            "aromatherapy");

    private static final Set<String> DAMAGING_STATUS_CURE_MOVE_IDS = Set.of(
            "btsweetness");

    private static final Set<String> STATUS_PRESSURE_UTILITY_MOVES = Set.of(
            "disable",
            "encore",
            "taunt",
            "torment");

    private static final Set<String> FIELD_SETUP_UTILITY_MOVES = Set.of(
            "tailwind",
            "trickroom",
            "auroraveil",
            "lightscreen",
            "reflect",
            "mudsport",
            "watersport");

    private static final Set<String> WEATHER_SETUP_MOVE_IDS = Set.of(
            "sunnyday",
            "raindance",
            "sandstorm",
            "snowscape");

    private static final Set<String> TERRAIN_SETUP_MOVE_IDS = Set.of(
            "electricterrain",
            "grassyterrain",
            "mistyterrain",
            "psychicterrain");

    private final WildBattleAPIConfig.AISettings settings;

    /**
     * NONE means the move can affect the target. The other values say whether damage or the status
     * part is blocked.
     */
    private enum ImmuneReason {
        NONE,
        DAMAGE_IMMUNE,
        STATUS_IMMUNE
    }

    /**
     * These fields persist across turns for this AI instance and drive the repeat and cooldown
     * penalties.
     */
    private String lastSelectedMoveKey = "";
    private int sameMoveStreak = 0;
    private String lastLingeringTrapTargetKey = "";
    /**
     * Integer.MIN_VALUE marks that no trap or terrain move has been chosen yet.
     */
    private int lastLingeringTrapTurn = Integer.MIN_VALUE;
    private String lastTerrainMoveKey = "";
    private int lastTerrainTurn = Integer.MIN_VALUE;

    private double repeatedMovePenalty(
            InBattleMove move,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        String moveKey = normalizeKey(move.getId());
        // Only an immediate repeat of the last selected move is penalised. A blank id is never
        // penalised.
        if (moveKey.isBlank() || !moveKey.equals(lastSelectedMoveKey)) {
            return 0.0;
        }

        if (!isDamagingMove(moveTemplate)) {
            // Math.max(1, ...) charges at least one streak step on the first repeat. For example,
            // base 10, per-streak 5 and streak 0 give 15.
            double penalty = settings.repeatedStatusPenaltyBase
                    + Math.max(1, sameMoveStreak) * settings.repeatedStatusPenaltyPerStreak;

            if (isRecognizedTacticalUtilityMove(moveKey)
                    || isStatusPressureUtilityMove(moveKey)
                    || FIELD_SETUP_UTILITY_MOVES.contains(moveKey)
                    || isPriorityWeatherUtilityMove(moveKey)
                    || isPriorityTerrainUtilityMove(moveKey)) {
                // Repeating a recognised utility move adds 75% of both opening-repeat bonuses on
                // top of the status penalty.
                penalty += settings.statusOpeningRepeatBaseBonus * 0.75
                        + Math.max(1, sameMoveStreak) * settings.statusOpeningRepeatPerStreakBonus * 0.75;
            }

            return penalty;
        }

        double targetHp = targetHpFraction(target);
        // Against a low-HP target, a fixed value replaces the whole formula, so finishing hits do
        // not escalate.
        if (targetHp <= settings.repeatedDamagePenaltyLowHpThreshold) {
            return settings.repeatedDamagePenaltyLowHpValue;
        }

        boolean hasControlOption = countViableTacticalMoves(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetActive,
                    battle,
                    availableMoves) > 0
                || countViableDamagingSetupMoves(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetActive,
                    battle,
                    availableMoves,
                    moveKey) > 0;
        // With no tactical or setup option to switch to, a fixed value is used instead of the
        // streak formula.
        if (!hasControlOption) {
            return settings.repeatedDamagePenaltyNoControl;
        }

        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        boolean likelyKoAvailable = hasLikelyKoDamageOption(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves);

        double penalty = settings.repeatedDamagePenaltyBase
                + Math.max(1, sameMoveStreak) * settings.repeatedDamagePenaltyPerStreak
                + settings.repeatedDamagePenaltyProfileBonus;

        boolean priorityLingeringTrapMove = isPriorityLingeringTrapMove(moveKey);
        // A trap move gets the extra charge only when another viable damaging move exists. For
        // example, streak 2 adds 54 + 36 = 90, and a trap already on the target adds 90 more.
        if (priorityLingeringTrapMove
                && countViableDamagingMoves(attacker, attackerBattlePokemon, target, targetActive, battle, availableMoves) > 1) {
            penalty += 54.0 + Math.max(1, sameMoveStreak) * 18.0;

            if (targetBattlePokemon != null && isLingeringEffectAlreadyActive(moveKey, targetBattlePokemon)) {
                penalty += 90.0;
            }
        }

        // The KO relief multiplier is applied last, so it scales every part of the penalty,
        // including the trap extras.
        if (likelyKoAvailable && targetHp <= settings.repeatedDamagePenaltyKoReliefThreshold) {
            penalty *= settings.repeatedDamagePenaltyKoReliefMultiplier;
        }
        return penalty;
    }

    private double lingeringEffectReusePenalty(
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        // With no active target, or an effect not yet in place, there is nothing to reuse and no
        // penalty.
        if (targetActive == null) {
            return 0.0;
        }

        String moveKey = normalizeKey(moveId);
        if (!isLingeringEffectMove(moveKey)) {
            return 0.0;
        }

        BattlePokemon targetBattlePokemon = targetActive.getBattlePokemon();
        if (targetBattlePokemon == null || !isLingeringEffectAlreadyActive(moveKey, targetBattlePokemon)) {
            return 0.0;
        }

        // If another viable damaging move exists while the effect is already on the target, reuse
        // gets a flat 180. The count includes this move itself when it is viable.
        if (countViableDamagingMoves(attacker, attackerBattlePokemon, target, targetActive, battle, availableMoves) > 1) {
            return 180.0;
        }

        // With at most one viable damaging move, reuse is penalised only when a clearly stronger
        // option exists. Otherwise it is left unpenalised.
        if (!hasClearlyStrongerDamagingAlternative(
                moveKey,
                attacker,
                attackerBattlePokemon,
                target,
                targetActive,
                battle,
                availableMoves,
                moveTemplate)) {
            return 0.0;
        }

        return 120.0;
    }

    private boolean isLingeringEffectMove(String moveKey) {
        return LINGERING_TRAP_MOVE_IDS.contains(moveKey)
                || GROUNDING_EFFECT_MOVE_IDS.contains(moveKey);
    }

    /**
     * Trap moves check the trap volatiles and the recent-selection fallback. Grounding moves check
     * only the grounding volatiles.
     */
    private boolean isLingeringEffectAlreadyActive(String moveKey, BattlePokemon targetBattlePokemon) {
        if (LINGERING_TRAP_MOVE_IDS.contains(moveKey)) {
            if (hasAnyVolatileContext(targetBattlePokemon, INFESTATION_EFFECT_CONTEXTS)) {
                return true;
            }
            // If no volatile is recorded but this AI chose a trap move on the same target within
            // the last five turns, the request's trapped flag decides.
            if (isRecentLingeringTrapRequestFallbackActive(targetBattlePokemon)) {
                return isRequestTrapped(getActiveBattlePokemon(targetBattlePokemon));
            }
            return false;
        }

        if (GROUNDING_EFFECT_MOVE_IDS.contains(moveKey)) {
            return hasAnyVolatileContext(targetBattlePokemon, SMACKDOWN_EFFECT_CONTEXTS);
        }

        return false;
    }

    private boolean hasClearlyStrongerDamagingAlternative(
            String currentMoveKey,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            PokemonBattle battle,
            List<InBattleMove> availableMoves,
            MoveTemplate currentMoveTemplate) {
        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        ElementalType currentMoveType = resolveMoveType(currentMoveKey, currentMoveTemplate, attacker, attackerBattlePokemon, battle);
        double currentEffectiveness = getEffectiveness(currentMoveKey, currentMoveType, target, targetBattlePokemon);
        // A move with no effect on the target is treated as zero damage, so any alternative
        // estimated at 25 or more qualifies.
        double currentEstimate = currentEffectiveness > 0.0
                ? estimateDamage(
                        currentMoveKey,
                        currentMoveTemplate,
                        attacker,
                        attackerBattlePokemon,
                        target,
                        targetBattlePokemon,
                        battle,
                        currentEffectiveness)
                : 0.0;

        double bestAlternativeEstimate = 0.0;
        for (InBattleMove candidate : availableMoves) {
            String candidateKey = normalizeKey(candidate.getId());
            // The current move is compared by normalised key so it never counts as its own
            // alternative.
            if (candidateKey.equals(currentMoveKey)) {
                continue;
            }

            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            ImmuneReason reason = determineImmuneReason(candidate.getId(), template, attacker, target, targetActive, battle);
            // A candidate blocked by either immunity check is not an alternative.
            if (reason != ImmuneReason.NONE || isHardImmune(candidate.getId(), template, attacker, target, targetBattlePokemon)) {
                continue;
            }

            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
            if (effectiveness <= 0.0) {
                continue;
            }

            double estimate = estimateDamage(
                    candidate.getId(),
                    template,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    effectiveness);
            if (estimate > bestAlternativeEstimate) {
                bestAlternativeEstimate = estimate;
            }
        }

        // An alternative counts as clearly stronger only if it beats the current estimate by both
        // 20% and 25 points. For example, a current estimate of 100 needs at least 125, and 200
        // needs at least 240.
        return bestAlternativeEstimate >= Math.max(currentEstimate * 1.2, currentEstimate + 25.0);
    }

    private int countViableDamagingMoves(
        Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        int count = 0;
        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        for (InBattleMove candidate : availableMoves) {
            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            ImmuneReason reason = determineImmuneReason(candidate.getId(), template, attacker, target, targetActive, battle);
            if (reason != ImmuneReason.NONE || isHardImmune(candidate.getId(), template, attacker, target, targetBattlePokemon)) {
                continue;
            }

            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
            if (effectiveness <= 0.0) {
                continue;
            }

            double estimate = estimateDamage(
                    candidate.getId(),
                    template,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    effectiveness);
            // Only a positive damage estimate makes a move viable.
            if (estimate > 0.0) {
                count++;
            }
        }
        return count;
    }

    private int countViableTacticalMoves(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        int count = 0;
        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;

        for (InBattleMove candidate : availableMoves) {
            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            String normalizedMoveId = normalizeKey(candidate.getId());
            boolean priorityLingeringTrapMove = isPriorityLingeringTrapMove(normalizedMoveId);
            // Damaging moves are left out, except lingering trap moves, which count as control
            // options.
            if (template == null || (isDamagingMove(template) && !priorityLingeringTrapMove)) {
                continue;
            }

            String statusKey = resolveEvaluatedStatusMoveKey(normalizedMoveId, attacker, attackerBattlePokemon);
            boolean tacticalUtilityMove = isRecognizedTacticalUtilityMove(normalizedMoveId);
            boolean statusPressureUtilityMove = isStatusPressureUtilityMove(normalizedMoveId);
            boolean statusCureUtilityMove = isStatusCureUtilityMove(normalizedMoveId);
            boolean setupUtilityMove = isSetupUtilityMoveId(normalizedMoveId);
            boolean fieldSetupUtilityMove = FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId);
            boolean priorityWeatherMove = isPriorityWeatherUtilityMove(normalizedMoveId);
            boolean priorityTerrainMove = isPriorityTerrainUtilityMove(normalizedMoveId);
            // Moves that belong to no category do not count.
            if (statusKey == null && !tacticalUtilityMove && !statusPressureUtilityMove && !statusCureUtilityMove
                && !setupUtilityMove && !fieldSetupUtilityMove && !priorityWeatherMove && !priorityTerrainMove
                && !priorityLingeringTrapMove) {
                continue;
            }

            // The first matching category decides which check applies, so order matters. A move
            // with a status key is only checked for immunity, even if it also appears in a utility
            // set.
            if (statusKey != null) {
                ImmuneReason reason = determineImmuneReason(candidate.getId(), template, attacker, target, targetActive, battle);
                if (reason != ImmuneReason.NONE || isHardImmune(candidate.getId(), template, attacker, target, targetBattlePokemon)) {
                    continue;
                }
            } else if (statusPressureUtilityMove) {
                if (!isUsefulStatusPressureUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle)) {
                    continue;
                }
            } else if (statusCureUtilityMove) {
                if (!canBenefitFromStatusCureMove(normalizedMoveId, attacker, attackerBattlePokemon)) {
                    continue;
                }
            } else if (setupUtilityMove) {
                if (!isUsefulSetupUtilityMove(normalizedMoveId, attackerBattlePokemon, attacker, target, targetBattlePokemon)) {
                    continue;
                }
            } else if (fieldSetupUtilityMove) {
                if (scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                        targetBattlePokemon, battle, availableMoves) <= 0.0) {
                    continue;
                }
            } else if (priorityWeatherMove) {
                if (scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                        targetBattlePokemon, battle, availableMoves) <= 0.0) {
                    continue;
                }
            } else if (priorityTerrainMove) {
                if (scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                        targetBattlePokemon, battle, availableMoves) <= 0.0) {
                    continue;
                }
            } else if (priorityLingeringTrapMove) {
                // Trap scoring needs the foe side. An attacker with no known side cannot score the
                // move, so it does not count.
                BattleSide allySide = getSide(attackerBattlePokemon);
                BattleSide foeSide = allySide != null ? allySide.getOppositeSide() : null;
                if (foeSide == null
                        || scoreDamagingLingeringTrapMove(
                                normalizedMoveId,
                                attacker,
                                attackerBattlePokemon,
                                target,
                                targetBattlePokemon,
                                battle,
                                foeSide,
                                availableMoves) <= 0.0) {
                    continue;
                }
            } else if (!isUsefulTacticalUtilityMove(normalizedMoveId, attacker, target, targetBattlePokemon)) {
                continue;
            }

            count++;
        }

        return count;
    }

    private boolean isRecognizedTacticalUtilityMove(String normalizedMoveId) {
        return normalizedMoveId != null && TACTICAL_CONTROL_UTILITY_MOVES.contains(normalizedMoveId);
    }

    private boolean isStatusPressureUtilityMove(String normalizedMoveId) {
        return normalizedMoveId != null && STATUS_PRESSURE_UTILITY_MOVES.contains(normalizedMoveId);
    }

    private boolean isStatusCureUtilityMove(String normalizedMoveId) {
        return normalizedMoveId != null && STATUS_CURE_UTILITY_MOVES.contains(normalizedMoveId);
    }

    private boolean isDamagingStatusCureMove(String normalizedMoveId) {
        return normalizedMoveId != null && DAMAGING_STATUS_CURE_MOVE_IDS.contains(normalizedMoveId);
    }

    private boolean isPriorityWeatherUtilityMove(String normalizedMoveId) {
        return normalizedMoveId != null && WEATHER_SETUP_MOVE_IDS.contains(normalizedMoveId);
    }

    private boolean isPriorityTerrainUtilityMove(String normalizedMoveId) {
        return normalizedMoveId != null && TERRAIN_SETUP_MOVE_IDS.contains(normalizedMoveId);
    }

    private boolean isPriorityLingeringTrapMove(String normalizedMoveId) {
        return normalizedMoveId != null && LINGERING_TRAP_MOVE_IDS.contains(normalizedMoveId);
    }

    private boolean isSetupUtilityMoveId(String normalizedMoveId) {
        // A null or blank id is never a setup move.
        if (normalizedMoveId == null || normalizedMoveId.isBlank()) {
            return false;
        }
        if (SETUP_UTILITY_MOVES.contains(normalizedMoveId)) {
            return true;
        }
        // Any move that raises at least one stat counts as a setup move.
        Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizedMoveId);
        if (boosts == null || boosts.isEmpty()) {
            return false;
        }
        for (Map.Entry<Stat, Integer> entry : boosts.entrySet()) {
            Integer amount = entry.getValue();
            // Entries with a null stat or amount are ignored. Drops and zero changes do not make a
            // move a setup move.
            if (entry.getKey() == null || amount == null) {
                continue;
            }
            if (amount > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isTerrainReapplyOnCooldown(
            String normalizedMoveId,
            @Nullable PokemonBattle battle,
            String currentTerrain) {
        if (battle == null || normalizedMoveId == null) {
            return false;
        }
        if (!TERRAIN_SETUP_MOVE_IDS.contains(normalizedMoveId)) {
            return false;
        }
        // Integer.MIN_VALUE means no terrain was ever chosen. This check also keeps the
        // subtraction below from overflowing into a negative gap that would read as a cooldown.
        if (!normalizedMoveId.equals(lastTerrainMoveKey) || lastTerrainTurn == Integer.MIN_VALUE) {
            return false;
        }

        // A different terrain being up ends the cooldown. A blank terrain keeps it. currentTerrain
        // must not be null.
        if (!currentTerrain.isBlank() && !normalizedMoveId.equals(currentTerrain)) {
            return false;
        }

        // The cooldown lasts five turns. If the terrain was chosen on turn 3, turn 7 is still
        // blocked (gap 4) and turn 8 is free.
        return battle.getTurn() - lastTerrainTurn < 5;
    }

    private boolean isRecentLingeringTrapRequestFallbackActive(@Nullable BattlePokemon targetBattlePokemon) {
        if (targetBattlePokemon == null || targetBattlePokemon.getUuid() == null) {
            return false;
        }
        // Same sentinel guard as the terrain cooldown, so the turn difference cannot overflow.
        if (lastLingeringTrapTargetKey.isBlank() || lastLingeringTrapTurn == Integer.MIN_VALUE) {
            return false;
        }
        // The stored key is the target's UUID string, written when a trap move is remembered.
        if (!targetBattlePokemon.getUuid().toString().equals(lastLingeringTrapTargetKey)) {
            return false;
        }

        // Without an actor or a battle there is no turn to compare, and the fallback is off.
        return targetBattlePokemon.getActor() != null
                && targetBattlePokemon.getActor().getBattle() != null
                && targetBattlePokemon.getActor().getBattle().getTurn() - lastLingeringTrapTurn < 5;
    }

    private void rememberRecentLingeringTrapSelection(
            String moveKey,
            @Nullable PokemonBattle battle,
            @Nullable ActiveBattlePokemon activeBattlePokemon,
            MoveChoice bestChoice) {
        // Only lingering trap moves are remembered. Any null input leaves the previous memory
        // unchanged.
        if (battle == null || activeBattlePokemon == null || moveKey == null || !LINGERING_TRAP_MOVE_IDS.contains(moveKey)) {
            return;
        }

        // If no target can be resolved, the previous memory is kept.
        BattlePokemon targetBattlePokemon = resolveSelectedTargetBattlePokemon(activeBattlePokemon, bestChoice.targetPnx());
        if (targetBattlePokemon == null || targetBattlePokemon.getUuid() == null) {
            return;
        }

        lastLingeringTrapTargetKey = targetBattlePokemon.getUuid().toString();
        lastLingeringTrapTurn = battle.getTurn();
    }

    @Nullable
    private BattlePokemon resolveSelectedTargetBattlePokemon(
            ActiveBattlePokemon activeBattlePokemon,
            @Nullable String targetPnx) {
        if (activeBattlePokemon == null) {
            return null;
        }

        // A null or blank target id skips matching and goes straight to the single-opponent
        // fallback.
        if (targetPnx != null && !targetPnx.isBlank()) {
            for (Targetable targetable : activeBattlePokemon.getAllActivePokemon()) {
                if (targetable == null || !targetPnx.equals(targetable.getPNX())) {
                    continue;
                }
                // A matching targetable that is not an ActiveBattlePokemon is passed over, and the
                // search continues.
                if (targetable instanceof ActiveBattlePokemon targetActive) {
                    return targetActive.getBattlePokemon();
                }
            }
        }

        // Without a matching target, fall back to the single remaining opponent, if there is exactly one.
        List<ActiveBattlePokemon> remainingOpponents = activeBattlePokemon.getSide().getOppositeSide().getActivePokemon().stream()
                .filter(target -> target != null && !target.isGone() && target.getBattlePokemon() != null)
                .toList();
        // With zero or several opponents left, the target is ambiguous and null is returned.
        if (remainingOpponents.size() == 1) {
            return remainingOpponents.get(0).getBattlePokemon();
        }

        return null;
    }

    private void rememberTerrainSelection(String moveKey, @Nullable PokemonBattle battle) {
        // Only terrain moves are remembered. Other choices do not reset the cooldown.
        if (battle == null || moveKey == null || !TERRAIN_SETUP_MOVE_IDS.contains(moveKey)) {
            return;
        }

        lastTerrainMoveKey = moveKey;
        lastTerrainTurn = battle.getTurn();
    }
}
