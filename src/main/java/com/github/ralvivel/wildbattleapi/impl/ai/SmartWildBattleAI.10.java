package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Scores wild Pokémon move choices with heuristics. It uses fixed lists of normalized move ids,
 * the per-move boost tables and the configured AI thresholds. Each bonus is a plain additive
 * score, so the numbers only matter relative to each other.
 */
public class SmartWildBattleAI implements BattleAI {

    private static final Set<String> RECOVERY_UTILITY_MOVES = Set.of(
            "painsplit", "recover", "roost", "slackoff", "softboiled", "moonlight", "morningsun",
            "synthesis", "shoreup", "milkdrink", "rest", "wish", "lifedew", "healorder",
            "strengthsap");

    private static final Set<String> PROTECT_UTILITY_MOVES = Set.of(
            "protect", "detect", "kingsshield", "spikyshield", "banefulbunker", "obstruct",
            "silktrap", "burningbulwark");

    private static final Set<String> FIELD_SETUP_UTILITY_MOVES = Set.of(
            "tailwind", "trickroom", "auroraveil", "lightscreen", "reflect", "mudsport", "watersport");

    private static final Set<String> FLINCH_MOVE_IDS = Set.of(
            "airslash", "astonish", "bite", "darkpulse", "extrasensory", "fakeout", "headbutt",
            "hyperfang", "icefang", "iciclecrash", "ironhead", "needlearm", "rockslide", "stomp",
            "twister", "waterfall", "zenheadbutt");

    private final StrategyProfile profile;

    private final WildBattleAPIConfig.AISettings settings;

    private boolean isUsefulSetupUtilityMove(
            String normalizedMoveId,
            @Nullable BattlePokemon attackerBattlePokemon,
            com.cobblemon.mod.common.pokemon.Pokemon attacker,
            @Nullable com.cobblemon.mod.common.pokemon.Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon) {
        // A setup move is never worth it without a target, or once every stat it raises is already
        // capped.
        if (target == null || !canStillBenefitFromSetupMove(normalizedMoveId, attackerBattlePokemon)) {
            return false;
        }

        // A move that raises only Speed is useful only while the attacker is not faster. A speed
        // tie still counts as useful, since the boost breaks the tie.
        if (isPureSpeedSetupMove(normalizedMoveId)) {
            double attackerSpeed = getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED);
            double targetSpeed = getBattleAdjustedStat(target, targetBattlePokemon, Stats.SPEED);
            return attackerSpeed <= targetSpeed;
        }

        // Any other setup move needs the user at 55% HP or more, and the target above the KO-range
        // threshold. Against a nearly fainted target, attacking beats boosting.
        float selfHp = targetHpFraction(attacker);
        float targetHp = targetHpFraction(target);
        return selfHp >= 0.55f && targetHp > settings.statusOpeningKoLowHpThreshold;
    }

    /**
     * This is true only if at least one stat rises and every rising stat is Speed. Drops, nulls
     * and zero entries are ignored. So a move that also lowers another stat still counts as pure
     * speed.
     */
    private boolean isPureSpeedSetupMove(String normalizedMoveId) {
        Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizedMoveId);
        if (boosts == null || boosts.isEmpty()) {
            return false;
        }

        boolean hasSpeedBoost = false;
        for (Map.Entry<Stat, Integer> entry : boosts.entrySet()) {
            Stat stat = entry.getKey();
            Integer stages = entry.getValue();
            if (stat == null || stages == null || stages <= 0) {
                continue;
            }
            if (!Stats.SPEED.equals(stat)) {
                return false;
            }
            hasSpeedBoost = true;
        }
        return hasSpeedBoost;
    }

    private boolean canStillBenefitFromSetupMove(
            String normalizedMoveId,
            @Nullable BattlePokemon attackerBattlePokemon) {
        // Stockpile is treated as capped before its boost table is consulted. Its boosts alone
        // would keep it looking useful.
        if (isStockpileCapped(normalizedMoveId, attackerBattlePokemon)) {
            return false;
        }

        Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizedMoveId);
        // A move with no boost entry cannot be judged by stages, so it is assumed to still help.
        if (boosts == null || boosts.isEmpty()) {
            return true;
        }

        boolean foundPositiveBoost = false;
        for (Map.Entry<Stat, Integer> entry : boosts.entrySet()) {
            Integer stages = entry.getValue();
            if (entry.getKey() == null || stages == null || stages <= 0) {
                continue;
            }
            foundPositiveBoost = true;
            // One boosted stat still below +6 is enough. The move is rejected only when every stat
            // it raises is maxed.
            if (getCurrentBoostStage(attackerBattlePokemon, entry.getKey()) < 6) {
                return true;
            }
        }
        // This is reached only when no raising entry was found at all, such as a table of drops
        // only. Such moves are not blocked here.
        return !foundPositiveBoost;
    }

    private boolean isStockpileCapped(
            String normalizedMoveId,
            @Nullable BattlePokemon attackerBattlePokemon) {
        // Only Stockpile is limited. With no battle state there is nothing to check, so it is
        // never capped.
        if (!"stockpile".equals(normalizeKey(normalizedMoveId)) || attackerBattlePokemon == null) {
            return false;
        }
        // Stockpile caps at three uses. The third-use volatile is the direct signal, and +3 on
        // both defences is the fallback.
        if (hasAnyVolatileContext(attackerBattlePokemon, Set.of("stockpile3"))) {
            return true;
        }
        return getCurrentBoostStage(attackerBattlePokemon, Stats.DEFENCE) >= 3
                && getCurrentBoostStage(attackerBattlePokemon, Stats.SPECIAL_DEFENCE) >= 3;
    }

    // Net stage from the recorded boost and unboost contexts, clamped to [-6, 6].
    private int getCurrentBoostStage(@Nullable BattlePokemon battlePokemon, @Nullable Stat stat) {
        if (battlePokemon == null || stat == null || battlePokemon.getContextManager() == null) {
            return 0;
        }
        int boosts = countStatContexts(battlePokemon, BattleContext.Type.BOOST, stat);
        int unboosts = countStatContexts(battlePokemon, BattleContext.Type.UNBOOST, stat);
        return Math.max(-6, Math.min(6, boosts - unboosts));
    }

    private int countStatContexts(
            BattlePokemon battlePokemon,
            BattleContext.Type type,
            Stat stat
    ) {
        // A type with no recorded contexts yields 0, so the stage math treats it as unboosted.
        Collection<BattleContext> contexts = battlePokemon.getContextManager().get(type);
        if (contexts == null || contexts.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (BattleContext context : contexts) {
            if (context == null) {
                continue;
            }
            try {
                // Each matching context counts as one stage, however large that boost was. A +2
                // boost recorded once therefore reads as +1.
                if (stat.equals(Stats.Companion.getStat(context.getId()))) {
                    count++;
                }
            } catch (Throwable ignored) {
                // Keep counting the readable contexts.
            }
        }
        return count;
    }

    private int countViableDamagingSetupMoves(
            com.cobblemon.mod.common.pokemon.Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            com.cobblemon.mod.common.pokemon.Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves,
            @Nullable String excludedMoveKey
    ) {
        int count = 0;
        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        for (InBattleMove candidate : availableMoves) {
            if (candidate == null) {
                continue;
            }
            String candidateKey = normalizeKey(candidate.getId());
            // The excluded key is normalized the same way, so the move currently being scored is
            // not counted as its own alternative.
            if (candidateKey.isBlank() || candidateKey.equals(normalizeKey(excludedMoveKey))) {
                continue;
            }

            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            Map<Stat, Integer> boosts = getBoostFromMoves().get(candidateKey);
            if (boosts == null || boosts.isEmpty()
                    || !canStillBenefitFromSetupMove(candidateKey, attackerBattlePokemon)) {
                continue;
            }
            // Only damaging moves that raise Attack, Special Attack or Speed count. A damaging
            // move that raises only a defence is not counted.
            if (positiveBoostAmount(boosts, Stats.ATTACK) <= 0
                    && positiveBoostAmount(boosts, Stats.SPECIAL_ATTACK) <= 0
                    && positiveBoostAmount(boosts, Stats.SPEED) <= 0) {
                continue;
            }

            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
            // Immune targets and zero damage estimates are dropped. A boost the attacker cannot
            // use to hit is not a viable setup option.
            if (effectiveness <= 0.0) {
                continue;
            }
            double estimatedDamage = estimateDamage(
                    candidate.getId(),
                    template,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    effectiveness);
            if (estimatedDamage <= 0.0) {
                continue;
            }
            count++;
        }
        return count;
    }

    private boolean canStillApplyTacticalUtilityMove(
            String normalizedMoveId,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (normalizedMoveId == null || normalizedMoveId.isBlank()) {
            return false;
        }
        // With no battle state for the target, its current stages are unknown, so the move is
        // allowed.
        if (targetBattlePokemon == null) {
            return true;
        }

        Map<Stat, Integer> debuffs = FALLBACK_TACTICAL_UTILITY_DEBUFFS.get(normalizedMoveId);
        // Moves without a debuff entry have nothing to cap and always pass.
        if (debuffs == null || debuffs.isEmpty()) {
            return true;
        }

        boolean foundNegativeDebuff = false;
        for (Map.Entry<Stat, Integer> entry : debuffs.entrySet()) {
            Stat stat = entry.getKey();
            Integer stages = entry.getValue();
            if (stat == null || stages == null || stages >= 0) {
                continue;
            }
            foundNegativeDebuff = true;
            // The move stays useful while any stat it lowers is above -6. It is rejected only once
            // all of them sit at -6.
            if (getCurrentBoostStage(targetBattlePokemon, stat) > -6) {
                return true;
            }
        }
        return !foundNegativeDebuff;
    }

    private double paralysisPlanPressureBonus(
            com.cobblemon.mod.common.pokemon.Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            com.cobblemon.mod.common.pokemon.Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        int flinchMoves = countMovesInAvailableSet(availableMoves, FLINCH_MOVE_IDS);
        int speedBoostDamageMoves = countAvailableSpeedBoostDamageMoves(availableMoves);
        // Paralysis is rewarded only when the attacker can exploit it, through flinch moves or
        // damaging speed boosts.
        if (flinchMoves <= 0 && speedBoostDamageMoves <= 0) {
            return 0.0;
        }

        double bonus = 0.0;
        if (flinchMoves > 0) {
            // With two flinch moves, King's Rock and Serene Grace, the bonus is 14 + 6 + 12 + 8 =
            // 40.
            bonus += 14.0 + (flinchMoves - 1) * 6.0;
            if (hasHeldItem(attacker, "kings_rock")) {
                bonus += 12.0;
            }
            if (hasAbility(attacker, "serenegrace")) {
                bonus += 8.0;
            }
        }
        if (speedBoostDamageMoves > 0) {
            bonus += 10.0;
            if (targetHpFraction(target) >= settings.statusOpeningHighHpThreshold) {
                bonus += 6.0;
            }
        }

        if (!hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves)) {
            bonus += 10.0;
        }
        // A target that is as fast or faster gains most from paralysis, so speed ties also earn
        // the bonus.
        if (getEffectiveSpeedStat(target, targetBattlePokemon, battle)
                >= getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
            bonus += 8.0;
        }
        return bonus;
    }

    private double toxicPlanPressureBonus(
            com.cobblemon.mod.common.pokemon.Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            com.cobblemon.mod.common.pokemon.Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        int targetRecoveryMoves = countKnownRecoveryMoves(target);
        int targetUtilityMoves = countKnownNonDamagingMoves(target);
        int targetSetupMoves = countKnownNonDamagingSetupMoves(target);
        int targetProtectMoves = countKnownMovesInSet(target, PROTECT_UTILITY_MOVES);
        double incomingFraction = bestEstimatedIncomingDamageFraction(target, targetBattlePokemon, attacker, attackerBattlePokemon, battle);
        boolean likelyKoAvailable = hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves);

        double bonus = 0.0;
        float targetHp = targetHpFraction(target);
        // The tiers are checked in order, so the penalty applies only below 45% HP and at or under
        // the KO-range threshold. Between those bands there is no HP adjustment.
        if (targetHp >= settings.statusOpeningHighHpThreshold) {
            bonus += 34.0;
        } else if (targetHp >= 0.45f) {
            bonus += 16.0;
        } else if (targetHp <= settings.statusOpeningKoLowHpThreshold) {
            bonus -= 22.0;
        }

        if (targetRecoveryMoves > 0) {
            // Each extra recovery move adds 10. Two give 18 + 10 = 28.
            bonus += 18.0 + (targetRecoveryMoves - 1) * 10.0;
        }
        if (targetProtectMoves > 0) {
            // Each extra protect move adds 8. Two give 14 + 8 = 22.
            bonus += 14.0 + (targetProtectMoves - 1) * 8.0;
        }
        if (targetUtilityMoves >= 2) {
            bonus += 10.0;
        }
        if (targetSetupMoves >= 1) {
            bonus += 10.0;
        }

        // These count the attacker's ways to stall while poison ticks. Each kind counts once,
        // however many moves supply it.
        int poisonPlanTools = 0;
        if (hasProtectSynergyMove(availableMoves)) {
            poisonPlanTools++;
        }
        if (hasLingeringTrapMove(availableMoves)) {
            poisonPlanTools++;
        }
        if (hasMoveInAvailableSet(availableMoves, "leechseed")) {
            poisonPlanTools++;
        }
        if (countMovesInAvailableSet(availableMoves, RECOVERY_UTILITY_MOVES) > 0) {
            poisonPlanTools++;
        }
        if (hasPassiveRecoveryItem(attacker)) {
            poisonPlanTools++;
        }
        if (poisonPlanTools > 0) {
            // Three tools give 12 + 2 * 6 = 24.
            bonus += 12.0 + (poisonPlanTools - 1) * 6.0;
        }

        if (!likelyKoAvailable) {
            bonus += 24.0;
        }
        // Light incoming damage means the attacker can survive long enough for poison to pay off.
        // Heavy damage argues for attacking instead.
        if (incomingFraction <= 0.35) {
            bonus += 12.0;
        } else if (incomingFraction >= 0.75) {
            bonus -= 6.0;
        }
        return bonus;
    }

    private boolean isStatusPressureUtilityMoveBlockedByBattleState(
            String normalizedMoveId,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (normalizedMoveId == null || normalizedMoveId.isBlank() || targetBattlePokemon == null) {
            return false;
        }
        // Each of these four is blocked only by its own volatile already being on the target.
        // Every other move returns false.
        if ("taunt".equals(normalizedMoveId)) {
            return hasVolatileContext(targetBattlePokemon, "taunt");
        }
        if ("encore".equals(normalizedMoveId)) {
            return hasVolatileContext(targetBattlePokemon, "encore");
        }
        if ("disable".equals(normalizedMoveId)) {
            return hasVolatileContext(targetBattlePokemon, "disable");
        }
        if ("torment".equals(normalizedMoveId)) {
            return hasVolatileContext(targetBattlePokemon, "torment");
        }
        return false;
    }

    private List<Move> knownMoves(@Nullable com.cobblemon.mod.common.pokemon.Pokemon pokemon) {
        if (pokemon == null) {
            return List.of();
        }
        // A missing move set or any exception while reading it gives an empty list, so callers can
        // iterate without checks.
        try {
            if (pokemon.getMoveSet() == null) {
                return List.of();
            }
            return pokemon.getMoveSet().getMoves();
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    private void logExplainSummary(
            PokemonBattle battle,
            ActiveBattlePokemon activeBattlePokemon,
            List<CandidateDebug> candidates,
            MoveChoice selected
    ) {
        // Only the three highest final scores are logged, highest first.
        List<CandidateDebug> sorted = candidates.stream()
                .sorted(Comparator.comparingDouble(CandidateDebug::finalScore).reversed())
                .limit(3L)
                .toList();
        if (sorted.isEmpty()) {
            return;
        }

        StringBuilder summary = new StringBuilder();
        for (int index = 0; index < sorted.size(); index++) {
            if (index > 0) {
                summary.append(" | ");
            }
            CandidateDebug candidate = sorted.get(index);
            summary.append(index + 1)
                    .append(". ")
                    .append(candidate.moveId())
                    .append('@')
                    .append(candidate.targetPnx() != null ? candidate.targetPnx() : "-")
                    .append(" final=")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.finalScore()))
                    .append(" [base=")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.baseScore()))
                    .append(", status=")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.statusBias()))
                    .append(", proc=")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.procBias()))
                    .append(", repeat=-")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.repeatPenalty()))
                    .append(", effect=-")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.effectPenalty()))
                    .append(", immune=")
                    .append(candidate.immuneReason())
                    .append(candidate.hardImmune() ? "/hard" : "")
                    .append(']');
        }

        WildBattleAPIMod.LOGGER.info(
                "[{}] ai-explain profile={} battle={} actor={} selected={} target={} score={} top={}",
                "wild_battle_api",
                profile,
                battle.getBattleId(),
                activeBattlePokemon.getActor().getUuid(),
                selected.moveId(),
                selected.targetPnx(),
                String.format(Locale.ROOT, "%.2f", selected.score()),
                summary
        );
    }

    private double explainDamagingSecondaryProcBias(
            String moveId,
            MoveTemplate moveTemplate,
            com.cobblemon.mod.common.pokemon.Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable com.cobblemon.mod.common.pokemon.Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        // Non-damaging moves, a missing target or an immune target contribute no proc bias.
        if (!isDamagingMove(moveTemplate) || target == null) {
            return 0.0;
        }
        ElementalType effectiveType = resolveMoveType(moveId, moveTemplate, attacker, attackerBattlePokemon, battle);
        double effectiveness = getEffectiveness(moveId, effectiveType, target, targetBattlePokemon);
        if (effectiveness <= 0.0) {
            return 0.0;
        }
        double estimatedDamage = estimateDamage(moveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, effectiveness);
        // The secondary-effect score is scaled by the move's hit chance, so a move that can miss
        // earns proportionally less.
        return scoreDamagingSecondaryEffectMove(
                normalizeKey(moveId),
                moveTemplate,
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves,
                estimatedDamage
        ) * moveHitChance(moveTemplate);
    }

    private int countKnownMovesInSet(@Nullable com.cobblemon.mod.common.pokemon.Pokemon pokemon, Set<String> moveIds) {
        if (pokemon == null || moveIds == null || moveIds.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            // Known moves are matched by their normalized name against the normalized id sets.
            if (moveIds.contains(normalizeKey(move.getName()))) {
                count++;
            }
        }
        return count;
    }

    private int countKnownDamagingMoves(@Nullable com.cobblemon.mod.common.pokemon.Pokemon pokemon) {
        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            // A move whose template cannot be resolved is never counted, as damaging or as
            // non-damaging.
            MoveTemplate template = resolveMoveTemplate(move.getName());
            if (template != null && isDamagingMove(template)) {
                count++;
            }
        }
        return count;
    }

    private int countKnownDamagingMovesOfType(
            @Nullable com.cobblemon.mod.common.pokemon.Pokemon pokemon,
            @Nullable BattlePokemon battlePokemon,
            @Nullable PokemonBattle battle,
            @Nullable ElementalType desiredType
    ) {
        if (desiredType == null) {
            return 0;
        }

        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            MoveTemplate template = resolveMoveTemplate(move.getName());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }
            // The type is resolved per move and battle state, so type-changing effects decide the
            // match rather than the template alone.
            ElementalType moveType = resolveMoveType(move.getName(), template, pokemon, battlePokemon, battle);
            if (desiredType.equals(moveType)) {
                count++;
            }
        }
        return count;
    }

    private int countKnownNonDamagingMoves(@Nullable com.cobblemon.mod.common.pokemon.Pokemon pokemon) {
        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            MoveTemplate template = resolveMoveTemplate(move.getName());
            if (template != null && !isDamagingMove(template)) {
                count++;
            }
        }
        return count;
    }

    private int countKnownNonDamagingSetupMoves(@Nullable com.cobblemon.mod.common.pokemon.Pokemon pokemon) {
        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            String moveKey = normalizeKey(move.getName());
            MoveTemplate template = resolveMoveTemplate(move.getName());
            // Only non-damaging moves count. A setup-style damaging move is excluded here.
            if (template == null || isDamagingMove(template)) {
                continue;
            }
            if (isSetupUtilityMoveId(moveKey)
                    || FIELD_SETUP_UTILITY_MOVES.contains(moveKey)
                    || isPriorityWeatherUtilityMove(moveKey)
                    || isPriorityTerrainUtilityMove(moveKey)) {
                count++;
            }
        }
        return count;
    }

    private int countKnownRecoveryMoves(@Nullable com.cobblemon.mod.common.pokemon.Pokemon pokemon) {
        return countKnownMovesInSet(pokemon, RECOVERY_UTILITY_MOVES);
    }

    private int countKnownDamagingMovesByCategory(
            @Nullable com.cobblemon.mod.common.pokemon.Pokemon pokemon,
            Object damageCategory
    ) {
        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            MoveTemplate template = resolveMoveTemplate(move.getName());
            if (template != null && isDamagingMove(template)
                    && template.getDamageCategory() == damageCategory) {
                count++;
            }
        }
        return count;
    }

    private record MoveChoice(String moveId, String targetPnx, double score) {
    }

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
            boolean hardImmune
    ) {
        /**
         * This overrides the generated accessor to carry the nullability annotation. The log
         * output substitutes "-" when the value is null.
         */
        @Nullable
        public String targetPnx() {
            return targetPnx;
        }
    }
}
