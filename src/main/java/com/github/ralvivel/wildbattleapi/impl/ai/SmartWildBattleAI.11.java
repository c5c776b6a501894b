package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A move-scoring AI for wild Pokemon battles.
 */
public class SmartWildBattleAI implements BattleAI {
    /**
     * These are the effect ids of trapping contexts, including the generic partial-trap labels.
     * They are compared against normalized context ids.
     */
    private static final Set<String> INFESTATION_EFFECT_CONTEXTS = Set.of(
            "infestation", "partiallytrapped", "partiallytrappinglock",
            "bind", "wrap", "firespin", "whirlpool", "clamp", "sandtomb",
            "magmastorm", "snaptrap", "thundercage"
    );
    /**
     * These are move ids, compared against normalizeKey of a move id. Entries must stay in that
     * lowercase, separator-free form to match.
     */
    private static final Set<String> LINGERING_TRAP_MOVE_IDS = Set.of(
            "infestation", "whirlpool", "sandtomb", "wrap", "bind",
            "firespin", "clamp", "magmastorm", "snaptrap", "thundercage"
    );
    private static final Set<String> PROTECT_UTILITY_MOVES = Set.of(
            "protect", "detect", "kingsshield", "spikyshield", "banefulbunker", "obstruct", "silktrap", "burningbulwark"
    );
    private static final Set<String> SPEED_CONTROL_UTILITY_MOVES = Set.of(
            "bulldoze", "cottonspore", "electroweb", "icywind", "lowsweep", "mudshot", "rocktomb", "scaryface", "stringshot"
    );

    /**
     * These are moves whose hit count varies. expectedMultiHitCount gives them 3 hits, or more
     * with Skill Link or Loaded Dice.
     */
    private static final Set<String> VARIABLE_MULTI_HIT_MOVE_IDS = Set.of(
            "armthrust", "barrage", "bonerush", "bulletseed", "cometpunch", "doubleslap", "furyattack",
            "furyswipes", "iciclespear", "pinmissile", "rockblast", "scaleshot", "spikecannon", "tailslap", "watershuriken"
    );

    /**
     * Each choice item is listed with and without an underscore so that either key form from
     * itemKey matches.
     */
    private static final Set<String> CHOICE_ITEM_IDS = Set.of(
            "choiceband", "choice_band", "choicescarf", "choice_scarf", "choicespecs", "choice_specs"
    );
    private final WildBattleAPIConfig.AISettings settings;

    /**
     * NONE means the move can affect the target. The other values tell a damage immunity apart
     * from a status immunity.
     */
    private enum ImmuneReason {
        NONE,
        DAMAGE_IMMUNE,
        STATUS_IMMUNE
    }


    private int countKnownPhysicalDamagingMoves(@Nullable Pokemon pokemon) {
        return countKnownDamagingMovesByCategory(pokemon, DamageCategories.INSTANCE.getPHYSICAL());
    }

    private boolean hasKnownChoiceItem(@Nullable Pokemon pokemon) {
        return CHOICE_ITEM_IDS.contains(itemKey(pokemon));
    }

    private boolean hasMoveInAvailableSet(List<InBattleMove> availableMoves, String moveId) {
        // A null list or a blank id never matches. Ids are compared after normalizeKey on both
        // sides.
        if (availableMoves == null || moveId == null || moveId.isBlank()) {
            return false;
        }

        String expected = normalizeKey(moveId);
        for (InBattleMove move : availableMoves) {
            if (move != null && expected.equals(normalizeKey(move.getId()))) {
                return true;
            }
        }

        return false;
    }

    private boolean hasMoveInAvailableSet(List<InBattleMove> availableMoves, Set<String> moveIds) {
        // A null or empty id set never matches anything.
        if (availableMoves == null || moveIds == null || moveIds.isEmpty()) {
            return false;
        }

        for (InBattleMove move : availableMoves) {
            if (move != null && moveIds.contains(normalizeKey(move.getId()))) {
                return true;
            }
        }

        return false;
    }

    private int countMovesInAvailableSet(List<InBattleMove> availableMoves, Set<String> moveIds) {
        if (availableMoves == null || moveIds == null || moveIds.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (InBattleMove move : availableMoves) {
            if (move != null && moveIds.contains(normalizeKey(move.getId()))) {
                count++;
            }
        }

        return count;
    }

    private int countAvailableSpeedBoostDamageMoves(List<InBattleMove> availableMoves) {
        if (availableMoves == null || availableMoves.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (InBattleMove move : availableMoves) {
            if (move == null) {
                continue;
            }

            MoveTemplate template = resolveMoveTemplate(move.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            // Only damaging moves that raise the user's Speed are counted. Status moves that boost
            // Speed are excluded.
            Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizeKey(move.getId()));
            if (positiveBoostAmount(boosts, Stats.SPEED) > 0) {
                count++;
            }
        }

        return count;
    }

    private boolean hasProtectSynergyMove(List<InBattleMove> availableMoves) {
        return hasMoveInAvailableSet(availableMoves, PROTECT_UTILITY_MOVES);
    }

    private boolean hasLingeringTrapMove(List<InBattleMove> availableMoves) {
        return hasMoveInAvailableSet(availableMoves, LINGERING_TRAP_MOVE_IDS);
    }

    private boolean hasPassiveRecoveryItem(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }

        String item = itemKey(pokemon);
        if ("leftovers".equals(item)) {
            return true;
        }
        // Black Sludge only counts for a Poison-type holder. Leftovers counts for any holder.
        return ("blacksludge".equals(item) || "black_sludge".equals(item))
                && hasElementalType(pokemon, null, ElementalTypes.POISON);
    }

    private boolean hasEmergencySafetyNet(@Nullable Pokemon pokemon) {
        // Focus Sash is checked under both spellings, and Sturdy counts as the same kind of safety
        // net.
        return pokemon != null && (
                hasHeldItem(pokemon, "focus_sash")
                        || hasHeldItem(pokemon, "focussash")
                        || hasAbility(pokemon, "sturdy")
        );
    }

    private double residualPressureScore(@Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        if (target == null) {
            return 0.0;
        }

        // The weights add up. For example, a poisoned target that is also seeded scores 16 + 18 =
        // 34.
        double score = 0.0;
        if (isBurned(target, targetBattlePokemon)) {
            score += 10.0;
        }
        if (isPoisoned(target, targetBattlePokemon)) {
            score += 16.0;
        }
        if (targetBattlePokemon != null) {
            if (hasEquivalentVolatileStatus(targetBattlePokemon, "leech")) {
                score += 18.0;
            }
            if (hasAnyVolatileContext(targetBattlePokemon, INFESTATION_EFFECT_CONTEXTS)) {
                score += 14.0;
            }
        }
        return score;
    }

    private double bestEstimatedDamageFraction(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        if (target == null) {
            return 0.0;
        }
        // Current health is floored at 1. A fainted target therefore yields the raw damage rather
        // than dividing by zero, and any damage gives a fraction of 1 or more.
        return bestEstimatedDamageAgainstTarget(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves)
                / Math.max(1.0, target.getCurrentHealth());
    }

    private double bestEstimatedDamageAgainstTarget(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        double best = 0.0;
        // availableMoves must be non-null and hold no null entries, because candidates are used
        // without a check.
        for (InBattleMove candidate : availableMoves) {
            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            // Moves with zero or negative effectiveness are dropped, so an immune target never
            // sets the best damage.
            if (getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon) <= 0.0) {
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
                    getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon)
            );
            best = Math.max(best, estimatedDamage);
        }
        return best;
    }

    private double bestEstimatedIncomingDamageFraction(@Nullable Pokemon source,
                                                       @Nullable BattlePokemon sourceBattlePokemon,
                                                       Pokemon defender,
                                                       @Nullable BattlePokemon defenderBattlePokemon,
                                                       @Nullable PokemonBattle battle) {
        // defender must be non-null. Its current health is floored at 1 as the divisor.
        return bestEstimatedIncomingDamage(source, sourceBattlePokemon, defender, defenderBattlePokemon, battle)
                / Math.max(1.0, defender.getCurrentHealth());
    }

    private double bestEstimatedIncomingDamage(@Nullable Pokemon source,
                                               @Nullable BattlePokemon sourceBattlePokemon,
                                               Pokemon defender,
                                               @Nullable BattlePokemon defenderBattlePokemon,
                                               @Nullable PokemonBattle battle) {
        if (source == null) {
            return 0.0;
        }

        ActiveBattlePokemon defenderActive = getActiveBattlePokemon(defenderBattlePokemon);
        double best = 0.0;
        // Null moves in the known move list are skipped.
        for (Move move : knownMoves(source)) {
            if (move == null) {
                continue;
            }

            MoveTemplate template = resolveMoveTemplate(move.getName());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }
            // Incoming damage also skips moves that determineImmuneReason or isHardImmune rule
            // out, not just those with zero effectiveness.
            if (determineImmuneReason(move.getName(), template, source, defender, defenderActive, battle) != ImmuneReason.NONE
                    || isHardImmune(move.getName(), template, source, defender, defenderBattlePokemon)) {
                continue;
            }

            ElementalType moveType = resolveMoveType(move.getName(), template, source, sourceBattlePokemon, battle);
            double effectiveness = getEffectiveness(move.getName(), moveType, defender, defenderBattlePokemon);
            if (effectiveness <= 0.0) {
                continue;
            }

            double estimatedDamage = estimateDamage(move.getName(), template, source, sourceBattlePokemon, defender, defenderBattlePokemon, battle, effectiveness);
            best = Math.max(best, estimatedDamage);
        }

        return best;
    }

    private int remainingSideConditionTurns(@Nullable BattleSide side,
                                            @Nullable PokemonBattle battle,
                                            BattleContext.Type type,
                                            String effectId,
                                            int duration) {
        return remainingTurns(
                battle,
                latestSideContext(side, type, Set.of(normalizeKey(effectId))),
                duration
        );
    }

    private int remainingBattleConditionTurns(@Nullable PokemonBattle battle,
                                              BattleContext.Type type,
                                              @Nullable String effectId,
                                              int duration) {
        // A null or blank effect id has no context to look up, so 0 turns remain.
        if (effectId == null || effectId.isBlank()) {
            return 0;
        }

        return remainingTurns(
                battle,
                latestBattleContext(battle, type, Set.of(normalizeKey(effectId))),
                duration
        );
    }

    private int remainingBattleConditionTurnsAnyType(@Nullable PokemonBattle battle,
                                                     @Nullable String effectId,
                                                     int duration) {
        if (effectId == null || effectId.isBlank()) {
            return 0;
        }

        return remainingTurns(
                battle,
                latestBattleContextAnyType(battle, Set.of(normalizeKey(effectId))),
                duration
        );
    }

    private int remainingTurns(@Nullable PokemonBattle battle,
                               @Nullable BattleContext context,
                               int duration) {
        // With no battle, no matching context, or a non-positive duration, no turns remain.
        if (battle == null || context == null || duration <= 0) {
            return 0;
        }

        // Turns left are the duration minus the turns elapsed since the context was recorded. For
        // example, duration 5, set on turn 3 and now turn 6 gives 5 - 3 = 2. The result never goes
        // below 0. A context turn later than the battle turn counts as 0 elapsed.
        return Math.max(0, duration - Math.max(0, battle.getTurn() - context.getTurn()));
    }

    @Nullable
    private BattleContext latestSideContext(@Nullable BattleSide side,
                                            BattleContext.Type type,
                                            Set<String> effectIds) {
        if (side == null || side.getContextManager() == null) {
            return null;
        }

        Collection<BattleContext> contexts = side.getContextManager().get(type);
        return latestMatchingContext(contexts, effectIds);
    }

    @Nullable
    private BattleContext latestBattleContext(@Nullable PokemonBattle battle,
                                              BattleContext.Type type,
                                              Set<String> effectIds) {
        if (battle == null || battle.getContextManager() == null) {
            return null;
        }

        Collection<BattleContext> contexts = battle.getContextManager().get(type);
        return latestMatchingContext(contexts, effectIds);
    }

    @Nullable
    private BattleContext latestBattleContextAnyType(@Nullable PokemonBattle battle,
                                                     Set<String> effectIds) {
        if (battle == null || battle.getContextManager() == null) {
            return null;
        }

        BattleContext latest = null;
        for (BattleContext.Type type : BattleContext.Type.values()) {
            BattleContext candidate = latestMatchingContext(battle.getContextManager().get(type), effectIds);
            // Each context type is searched, and the newest match across all of them wins. On
            // equal turns, the type that comes earlier in Type.values() is kept.
            if (candidate != null && (latest == null || candidate.getTurn() > latest.getTurn())) {
                latest = candidate;
            }
        }
        return latest;
    }

    @Nullable
    private BattleContext latestMatchingContext(@Nullable Collection<BattleContext> contexts,
                                                Set<String> effectIds) {
        if (contexts == null || contexts.isEmpty()) {
            return null;
        }

        BattleContext latest = null;
        for (BattleContext context : contexts) {
            if (context == null) {
                continue;
            }
            // A null or empty effectIds set matches every context. Otherwise, only ids whose
            // normalized form is in the set match.
            if (effectIds != null && !effectIds.isEmpty() && !effectIds.contains(normalizeKey(context.getId()))) {
                continue;
            }
            // Because the comparison is strict, the first context seen keeps the spot when two
            // share a turn.
            if (latest == null || context.getTurn() > latest.getTurn()) {
                latest = context;
            }
        }
        return latest;
    }

    private double currentWeatherBenefitScore(@Nullable Pokemon pokemon,
                                              @Nullable BattlePokemon battlePokemon,
                                              @Nullable PokemonBattle battle) {
        if (pokemon == null) {
            return 0.0;
        }

        String weather = currentWeatherId(battle);
        // A blank weather id scores 0. The branches below are exclusive, so only one weather can
        // add to the score.
        if (weather.isBlank()) {
            return 0.0;
        }

        double score = 0.0;
        if (isSunnyWeather(weather)) {
            if (hasElementalType(pokemon, battlePokemon, ElementalTypes.FIRE)) {
                score += 8.0;
            }
            if (hasAbility(pokemon, "chlorophyll")
                    || hasAbility(pokemon, "solarpower")
                    || hasAbility(pokemon, "protosynthesis")
                    || hasAbility(pokemon, "orichalcumpulse")) {
                score += 12.0;
            }
        } else if (isRainWeather(weather)) {
            if (hasElementalType(pokemon, battlePokemon, ElementalTypes.WATER)) {
                score += 8.0;
            }
            if (hasAbility(pokemon, "swiftswim")
                    || hasAbility(pokemon, "raindish")
                    || hasAbility(pokemon, "hydration")) {
                score += 12.0;
            }
        } else if (isSandstormWeather(weather)) {
            if (hasElementalType(pokemon, battlePokemon, ElementalTypes.ROCK)
                    || hasElementalType(pokemon, battlePokemon, ElementalTypes.GROUND)
                    || hasElementalType(pokemon, battlePokemon, ElementalTypes.STEEL)) {
                score += 6.0;
            }
            if (hasAbility(pokemon, "sandrush")
                    || hasAbility(pokemon, "sandforce")
                    || hasAbility(pokemon, "sandveil")) {
                score += 10.0;
            }
        } else if (isSnowWeather(weather)) {
            if (hasElementalType(pokemon, battlePokemon, ElementalTypes.ICE)) {
                score += 8.0;
            }
            if (hasAbility(pokemon, "slushrush")) {
                score += 10.0;
            }
        }

        return score;
    }

    private double currentTerrainBenefitScore(@Nullable Pokemon pokemon,
                                              @Nullable BattlePokemon battlePokemon,
                                              @Nullable PokemonBattle battle) {
        if (pokemon == null) {
            return 0.0;
        }

        String terrain = currentTerrainId(battle);
        // Terrain only scores for a grounded Pokemon. A blank terrain id scores 0.
        if (terrain.isBlank() || !isGrounded(pokemon, battlePokemon)) {
            return 0.0;
        }

        return switch (terrain) {
            case "electricterrain" -> (hasElementalType(pokemon, battlePokemon, ElementalTypes.ELECTRIC) ? 8.0 : 0.0)
                    + (hasAbility(pokemon, "hadronengine") || hasAbility(pokemon, "quarkdrive") ? 12.0 : 0.0);
            // Grassy, Psychic and Misty terrain give a small base score even without the matching
            // type. Electric terrain gives nothing in that case.
            case "grassyterrain" -> hasElementalType(pokemon, battlePokemon, ElementalTypes.GRASS) ? 10.0 : 4.0;
            case "psychicterrain" -> hasElementalType(pokemon, battlePokemon, ElementalTypes.PSYCHIC) ? 10.0 : 4.0;
            case "mistyterrain" -> hasElementalType(pokemon, battlePokemon, ElementalTypes.FAIRY) ? 8.0 : 3.0;
            default -> 0.0;
        };
    }

    private boolean isUsefulTacticalUtilityMove(String normalizedMoveId,
                                                Pokemon attacker,
                                                @Nullable Pokemon target,
                                                @Nullable BattlePokemon targetBattlePokemon) {
        if (!isRecognizedTacticalUtilityMove(normalizedMoveId) || target == null) {
            return false;
        }

        if (!canStillApplyTacticalUtilityMove(normalizedMoveId, targetBattlePokemon)) {
            return false;
        }

        float targetHp = targetHpFraction(target);
        // Targets at or below the low-HP threshold are left to damaging moves instead of utility
        // moves.
        if (targetHp <= settings.statusOpeningKoLowHpThreshold) {
            return false;
        }

        if (SPEED_CONTROL_UTILITY_MOVES.contains(normalizedMoveId)) {
            // Speed control only pays off when the target is at least as fast as the attacker, and
            // ties count as faster.
            return target.getStat(Stats.SPEED) >= attacker.getStat(Stats.SPEED);
        }

        return true;
    }

    private boolean hasLikelyKoDamageOption(Pokemon attacker,
                                            @Nullable BattlePokemon attackerBattlePokemon,
                                            Pokemon target,
                                            @Nullable BattlePokemon targetBattlePokemon,
                                            @Nullable PokemonBattle battle,
                                            List<InBattleMove> availableMoves) {
        for (InBattleMove candidate : availableMoves) {
            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
            if (effectiveness <= 0.0) {
                continue;
            }

            double estimated = estimateDamage(candidate.getId(), template, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, effectiveness);
            // Equality counts as a KO: damage equal to current health is enough.
            if (isLikelyKO(estimated, target)) {
                return true;
            }
        }

        return false;
    }

    private boolean isLikelyKO(double estimatedDamage, Pokemon target) {
        return estimatedDamage >= target.getCurrentHealth();
    }

    private float targetHpFraction(Pokemon target) {
        // The cast to float comes before the division, so integer division cannot truncate the
        // fraction to 0. Max health is floored at 1 to avoid dividing by zero.
        return (float) target.getCurrentHealth() / Math.max(1, target.getMaxHealth());
    }

    private double accuracyAdjustment(MoveTemplate moveTemplate) {
        double accuracy = moveTemplate.getAccuracy();
        // An accuracy of 0 or below, or of 100 or above, is treated as a sure hit and costs
        // nothing. Otherwise the penalty is negative. For example, 90 accuracy gives -10 *
        // accuracyPenaltyFactor.
        if (accuracy <= 0.0 || accuracy >= 100.0) {
            return 0.0;
        }
        return (accuracy - 100.0) * settings.accuracyPenaltyFactor;
    }

    private double expectedMultiHitCount(String normalizedMoveId, @Nullable Pokemon attacker) {
        if (normalizedMoveId == null || normalizedMoveId.isBlank()) {
            return 1.0;
        }

        // Fixed hit counts are checked first, so they win over Skill Link and Loaded Dice.
        Double fixedCount = FIXED_MULTI_HIT_COUNTS.get(normalizedMoveId);
        if (fixedCount != null) {
            return fixedCount;
        }

        if (!VARIABLE_MULTI_HIT_MOVE_IDS.contains(normalizedMoveId)) {
            return 1.0;
        }

        // Skill Link always gives the full 5 hits and takes precedence over Loaded Dice. Without
        // either, the expected count is 3 hits.
        if (hasAbility(attacker, "skilllink")) {
            return 5.0;
        }
        if (hasHeldItem(attacker, "loaded_dice")) {
            return 4.5;
        }
        return 3.0;
    }

    private double moveHitChance(MoveTemplate moveTemplate) {
        double accuracy = moveTemplate.getAccuracy();
        // This uses the same sure-hit rule as accuracyAdjustment, so the two always agree on which
        // moves can miss. For example, 85 accuracy gives 0.85.
        if (accuracy <= 0.0 || accuracy >= 100.0) {
            return 1.0;
        }
        return Math.max(0.0, Math.min(1.0, accuracy / 100.0));
    }

    private double additionalAttackerGrantedFlinchChance(String normalizedMoveId, MoveTemplate moveTemplate, @Nullable Pokemon attacker) {
        // Status moves and a missing attacker never add a flinch chance.
        if (!isDamagingMove(moveTemplate) || attacker == null) {
            return 0.0;
        }

        double perHitChance = 0.0;
        if (hasAbility(attacker, "stench")) {
            perHitChance = Math.max(perHitChance, 0.1);
        }
        if (hasHeldItem(attacker, "kings_rock") || hasHeldItem(attacker, "razor_fang")) {
            perHitChance = Math.max(perHitChance, 0.1);
        }

        if (perHitChance <= 0.0) {
            return 0.0;
        }

        return cumulativeProcChance(perHitChance, expectedMultiHitCount(normalizedMoveId, attacker));
    }

    private double cumulativeProcChance(double perHitChance, double expectedHits) {
        if (perHitChance <= 0.0) {
            return 0.0;
        }
        // The chance that at least one hit procs is 1 - (1 - p)^hits. For example, p = 0.1 over 3
        // hits gives 1 - 0.729 = 0.271. Fewer than one expected hit is raised to one, and
        // fractional counts such as 4.5 are allowed.
        return 1.0 - Math.pow(1.0 - perHitChance, Math.max(1.0, expectedHits));
    }

    private boolean isDamagingMove(@Nullable MoveTemplate moveTemplate) {
        return moveTemplate != null
                && moveTemplate.getDamageCategory() != null
                && moveTemplate.getDamageCategory() != DamageCategories.INSTANCE.getSTATUS();
    }
}
