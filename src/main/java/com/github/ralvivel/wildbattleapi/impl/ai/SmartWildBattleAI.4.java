package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Move scorer for wild battles. It keeps the last chosen move key and how many times in a row it
 * was chosen, so scores depend on earlier turns as well as the current board.
 */
public class SmartWildBattleAI implements BattleAI {
    private final WildBattleAPIConfig.AISettings settings;
    
    /**
     * Starts empty with a streak of 0, so no move is treated as a repeat on the first turn.
     */
    private String lastSelectedMoveKey = "";
    private int sameMoveStreak = 0;
    
    /**
     * Returns 0 for any id not handled here. An effect that is already active scores -80, or -120
     * for trick room, so the move is not re-cast. Each move scales the closing-pressure penalty
     * with its own factor.
     */
    private double scoreFieldSetupMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            BattleSide allySide
    ) {
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        double closingPenalty = closingPressurePenalty(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                List.of(),
                false
        );

        if ("tailwind".equals(normalizedMoveId)) {
            // Tailwind is counted as lasting 4 turns when its remaining time is looked up.
            int remainingTurns = remainingSideConditionTurns(allySide, battle, BattleContext.Type.TAILWIND, "tailwind", 4);
            if (remainingTurns > 0) {
                return -80.0;
            }

            // The bonus is larger when at least two allied Pokémon remain, because the effect then
            // covers more of the team.
            double bonus = remainingPokemonCount(allySide) >= 2 ? 36.0 : 12.0;
            // A speed tie counts as slower here (<=). Trick room below uses strict comparisons, so
            // a tie gets neither its bonus nor its penalty.
            if (target != null
                    && getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle) <= getEffectiveSpeedStat(target, targetBattlePokemon, battle)) {
                bonus += 32.0;
            }
            // Tailwind is worth less while trick room is up.
            if ("trickroom".equals(currentRoomId(battle))) {
                bonus -= 24.0;
            }
            if (incomingFraction >= 0.45) {
                bonus += 10.0;
            }
            return bonus - (closingPenalty * 0.75);
        }

        if ("trickroom".equals(normalizedMoveId)) {
            if ("trickroom".equals(currentRoomId(battle))) {
                return -120.0;
            }

            double bonus = remainingPokemonCount(allySide) >= 2 ? 28.0 : 8.0;
            if (target != null
                    && getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle) < getEffectiveSpeedStat(target, targetBattlePokemon, battle)) {
                bonus += 34.0;
            }
            if (target != null
                    && getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle) > getEffectiveSpeedStat(target, targetBattlePokemon, battle)) {
                bonus -= 18.0;
            }
            return bonus - (closingPenalty * 0.80);
        }

        if ("auroraveil".equals(normalizedMoveId)) {
            // Screens last 8 turns if the attacker holds light clay (either spelling), otherwise
            // 5. That length is passed to the remaining-turns lookup.
            if (remainingSideConditionTurns(allySide, battle, BattleContext.Type.SCREEN, "auroraveil", hasHeldItem(attacker, "light_clay") || hasHeldItem(attacker, "lightclay") ? 8 : 5) > 0) {
                return -80.0;
            }
            // Outside snow, aurora veil scores -90 before any other adjustment.
            double bonus = isSnowWeather(currentWeatherId(battle)) ? 58.0 : -90.0;
            if (incomingFraction >= 0.45) {
                bonus += 18.0;
            }
            return bonus - (closingPenalty * 0.55);
        }

        if ("lightscreen".equals(normalizedMoveId)) {
            if (remainingSideConditionTurns(allySide, battle, BattleContext.Type.SCREEN, "lightscreen", hasHeldItem(attacker, "light_clay") || hasHeldItem(attacker, "lightclay") ? 8 : 5) > 0) {
                return -80.0;
            }
            double bonus = isLikelySpecialAttacker(target) ? 50.0 : 18.0;
            if (incomingFraction >= 0.40) {
                bonus += 16.0;
            }
            return bonus - (closingPenalty * 0.60);
        }

        if ("reflect".equals(normalizedMoveId)) {
            if (remainingSideConditionTurns(allySide, battle, BattleContext.Type.SCREEN, "reflect", hasHeldItem(attacker, "light_clay") || hasHeldItem(attacker, "lightclay") ? 8 : 5) > 0) {
                return -80.0;
            }
            double bonus = isLikelyPhysicalAttacker(target) ? 50.0 : 18.0;
            if (incomingFraction >= 0.40) {
                bonus += 16.0;
            }
            return bonus - (closingPenalty * 0.60);
        }

        if ("mudsport".equals(normalizedMoveId) || "watersport".equals(normalizedMoveId)) {
            // The sports are looked up across all context types, with a 5-turn duration.
            if (remainingBattleConditionTurnsAnyType(battle, normalizedMoveId, 5) > 0) {
                return -80.0;
            }
            // Mud sport dampens Electric and water sport dampens Fire.
            ElementalType dampenedType = "mudsport".equals(normalizedMoveId) ? ElementalTypes.ELECTRIC : ElementalTypes.FIRE;
            double bonus = scoreFieldPowerDampeningMove(
                    dampenedType,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle
            );
            return bonus - (closingPenalty * 0.55);
        }

        return 0.0;
    }

    private double scoreFieldPowerDampeningMove(
            ElementalType dampenedType,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle
    ) {
        // Without a target or type, there is nothing to dampen, so the move scores -20.
        if (target == null || dampenedType == null) {
            return -20.0;
        }

        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        int threateningMoves = countKnownDamagingMovesOfType(
                target,
                targetBattlePokemon,
                battle,
                dampenedType
        );
        int totalDamagingMoves = countKnownDamagingMoves(target);
        double attackerExposure = getEffectiveness(dampenedType, attacker, attackerBattlePokemon);
        boolean sameTypeThreat = hasElementalType(target, targetBattlePokemon, dampenedType);

        double score = -10.0;
        if (threateningMoves >= 2) {
            score += 42.0;
        } else if (threateningMoves == 1) {
            score += 26.0;
        }

        if (sameTypeThreat) {
            score += 24.0;
            if (totalDamagingMoves >= 2) {
                score += 18.0;
            } else if (totalDamagingMoves == 1) {
                score += 8.0;
            }
        }

        // The order of these checks matters. Immunity (0) must be caught before the general
        // below-1 branch. An attacker with 4x exposure gets +50.
        if (attackerExposure >= 4.0) {
            score += 50.0;
        } else if (attackerExposure >= 2.0) {
            score += 34.0;
        } else if (attackerExposure >= 1.0) {
            score += 8.0;
        } else if (attackerExposure <= 0.0) {
            score -= 22.0;
        } else if (attackerExposure < 1.0) {
            score -= 10.0;
        }

        // Worked example: 2 threatening moves, a same-type target with 3 damaging moves, 2x
        // exposure and 0.5 incoming gives -10+42+24+18+34+24+18 = 150.
        if (sameTypeThreat && attackerExposure >= 2.0) {
            score += 24.0;
        }
        if (incomingFraction >= 0.45) {
            score += 18.0;
        } else if (incomingFraction >= 0.30) {
            score += 10.0;
        }
        return score;
    }

    private double scoreEntryHazardMove(
            String normalizedMoveId,
            @Nullable Pokemon target,
            BattleSide allySide,
            BattleSide foeSide
    ) {
        // Hazards only pay off against later switch-ins, so with fewer than two foes left the move
        // scores -20.
        int remainingOpponents = remainingPokemonCount(foeSide);
        if (remainingOpponents < 2) {
            return -20.0;
        }

        // Layer caps are 3 for spikes, 2 for toxic spikes and 1 for every other hazard. Example:
        // spikes against 4 foes with 1 layer already down gives 34+32-10 = 56.
        int currentLayers = countSideContexts(foeSide, BattleContext.Type.HAZARD, normalizedMoveId);
        if ("spikes".equals(normalizedMoveId)) {
            if (currentLayers >= 3) {
                return -100.0;
            }
            return 34.0 + (remainingOpponents * 8.0) - (currentLayers * 10.0);
        }
        if ("toxicspikes".equals(normalizedMoveId)) {
            if (currentLayers >= 2) {
                return -100.0;
            }
            return 28.0 + (remainingOpponents * 7.0) - (currentLayers * 8.0);
        }
        if (currentLayers > 0) {
            return -100.0;
        }

        double bonus = switch (normalizedMoveId) {
        case "stealthrock" -> 58.0 + (remainingOpponents * 6.0);
        case "stickyweb" -> 44.0 + (remainingOpponents * 6.0);
        default -> 36.0 + (remainingOpponents * 5.0);
        };
        if ("stickyweb".equals(normalizedMoveId) && target != null) {
            // This reads the target's stat rather than its in-battle effective speed.
            bonus += target.getStat(Stats.SPEED) >= 100 ? 12.0 : 0.0;
        }
        return bonus;
    }

    private double scoreHazardRemovalMove(
            String normalizedMoveId,
            BattleSide allySide,
            BattleSide foeSide
    ) {
        int alliedHazards = totalHazardCount(allySide);
        int opponentHazards = totalHazardCount(foeSide);
        boolean foeTailwind = hasSideContext(foeSide, BattleContext.Type.TAILWIND, "tailwind");
        boolean foeScreen = hasAnySideContext(
                foeSide,
                BattleContext.Type.SCREEN,
                Set.of("reflect", "lightscreen", "auroraveil")
        );
        boolean allyScreen = hasAnySideContext(
                allySide,
                BattleContext.Type.SCREEN,
                Set.of("reflect", "lightscreen", "auroraveil")
        );

        if ("courtchange".equals(normalizedMoveId)) {
            // Each hazard moved from our side to theirs is worth 28. With 2 allied and 0 foe
            // hazards this gives +56. It turns negative when the foe side holds more.
            double swing = (alliedHazards - opponentHazards) * 28.0;
            if (foeTailwind || foeScreen) {
                swing += 28.0;
            }
            if (allyScreen) {
                swing -= 14.0;
            }
            return swing;
        }

        double score = 0.0;
        // With no hazards on our side, a removal move only scores from defog clearing foe tailwind
        // or screens.
        if (alliedHazards > 0) {
            score += 40.0 + (alliedHazards * 16.0);
        }
        if ("defog".equals(normalizedMoveId) && (foeTailwind || foeScreen)) {
            score += 22.0;
        }
        if (("rapidspin".equals(normalizedMoveId) || "mortalspin".equals(normalizedMoveId))) {
            score += alliedHazards > 0 ? 12.0 : 0.0;
        }
        // Defog also clears our own screens, so it loses value when we have one up.
        if (allyScreen && "defog".equals(normalizedMoveId)) {
            score -= 16.0;
        }
        return score;
    }

    private double scoreWeatherSetupMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        String currentWeather = currentWeatherId(battle);
        // Holding any of these items makes every weather count as lasting 8 turns, otherwise 5.
        int duration = hasHeldItem(attacker, "heat_rock")
                || hasHeldItem(attacker, "damprock")
                || hasHeldItem(attacker, "smoothrock")
                || hasHeldItem(attacker, "icyrock")
                ? 8
                : 5;
        if ("sunnyday".equals(normalizedMoveId)) {
            if (isSunnyWeather(currentWeather)) {
                int remainingTurns = remainingBattleConditionTurns(battle, BattleContext.Type.WEATHER, currentWeather, duration);
                // With at most one turn left, re-setting the same weather gets a mild -28 instead
                // of -80.
                return remainingTurns <= 1 ? -28.0 : -80.0;
            }
            return weatherMoveSynergy(attacker, attackerBattlePokemon, availableMoves, battle, ElementalTypes.FIRE, "sunnyday")
                    + (hasAbility(attacker, "solarpower")
                    || hasAbility(attacker, "chlorophyll")
                    || hasAbility(attacker, "protosynthesis")
                    || hasAbility(attacker, "orichalcumpulse") ? 24.0 : 0.0);
        }
        if ("raindance".equals(normalizedMoveId)) {
            if (isRainWeather(currentWeather)) {
                int remainingTurns = remainingBattleConditionTurns(battle, BattleContext.Type.WEATHER, currentWeather, duration);
                return remainingTurns <= 1 ? -28.0 : -80.0;
            }
            return weatherMoveSynergy(attacker, attackerBattlePokemon, availableMoves, battle, ElementalTypes.WATER, "raindance")
                    + (hasAbility(attacker, "swiftswim")
                    || hasAbility(attacker, "raindish")
                    || hasAbility(attacker, "hydration") ? 24.0 : 0.0);
        }
        if ("sandstorm".equals(normalizedMoveId)) {
            if (isSandstormWeather(currentWeather)) {
                int remainingTurns = remainingBattleConditionTurns(battle, BattleContext.Type.WEATHER, currentWeather, duration);
                return remainingTurns <= 1 ? -28.0 : -80.0;
            }
            return weatherMoveSynergy(attacker, attackerBattlePokemon, availableMoves, battle, ElementalTypes.ROCK, "sandstorm")
                    + (hasAbility(attacker, "sandforce")
                    || hasAbility(attacker, "sandrush")
                    || hasAbility(attacker, "sandveil") ? 24.0 : 0.0);
        }
        if ("snowscape".equals(normalizedMoveId)) {
            if (isSnowWeather(currentWeather)) {
                int remainingTurns = remainingBattleConditionTurns(battle, BattleContext.Type.WEATHER, currentWeather, duration);
                return remainingTurns <= 1 ? -28.0 : -80.0;
            }
            return weatherMoveSynergy(attacker, attackerBattlePokemon, availableMoves, battle, ElementalTypes.ICE, "snowscape")
                    + (hasAbility(attacker, "slushrush") ? 24.0 : 0.0);
        }
        return 0.0;
    }

    private double scoreTerrainSetupMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        String currentTerrain = currentTerrainId(battle);
        // An already active terrain scores -80. A terrain still on re-apply cooldown scores -70.
        if (normalizedMoveId.equals(currentTerrain)) {
            return -80.0;
        }

        if (isTerrainReapplyOnCooldown(normalizedMoveId, battle, currentTerrain)) {
            return -70.0;
        }

        ElementalType boostType = switch (normalizedMoveId) {
        case "electricterrain" -> ElementalTypes.ELECTRIC;
        case "grassyterrain" -> ElementalTypes.GRASS;
        case "psychicterrain" -> ElementalTypes.PSYCHIC;
        case "mistyterrain" -> ElementalTypes.FAIRY;
        default -> null;
        };
        // Terrain ids without a boosted type score 0.
        if (boostType == null) {
            return 0.0;
        }

        double score = terrainMoveSynergy(attacker, attackerBattlePokemon, availableMoves, battle, boostType);
        if ("electricterrain".equals(normalizedMoveId)
                && (hasAbility(attacker, "hadronengine") || hasAbility(attacker, "quarkdrive"))) {
            score += 24.0;
        }
        if ("grassyterrain".equals(normalizedMoveId) && hasAbility(attacker, "grassysurge")) {
            score += 12.0;
        }
        if ("psychicterrain".equals(normalizedMoveId) && hasAbility(attacker, "psychicsurge")) {
            score += 12.0;
        }
        if ("mistyterrain".equals(normalizedMoveId) && hasAbility(attacker, "mistysurge")) {
            score += 12.0;
        }
        return score;
    }

    private double scoreProtectUtilityMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        double selfHp = targetHpFraction(attacker);
        // Lower own HP makes stalling more attractive: 18 at 45% or below, 8 at 65% or below,
        // otherwise 2.
        double score = selfHp <= 0.45 ? 18.0 : (selfHp <= 0.65 ? 8.0 : 2.0);

        // Repeating the same protect-style move is penalised harder each time. A streak of 1
        // subtracts 104 and a streak of 2 subtracts 128, which outweighs every bonus added below.
        if (sameMoveStreak > 0 && normalizedMoveId.equals(lastSelectedMoveKey)) {
            score -= 80.0 + (sameMoveStreak * 24.0);
        }

        BattleSide allySide = getSide(attackerBattlePokemon);
        // Without a resolvable side, the stall-window bonus is skipped.
        BattleSide foeSide = allySide != null ? allySide.getOppositeSide() : null;
        if (foeSide != null) {
            score += stallableOpponentWindowScore(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    foeSide
            );
        }

        if (target != null) {
            double incomingFraction = bestEstimatedIncomingDamageFraction(
                    target,
                    targetBattlePokemon,
                    attacker,
                    attackerBattlePokemon,
                    battle
            );
            if (incomingFraction >= 0.65) {
                score += 32.0;
            } else if (incomingFraction >= 0.40) {
                score += 18.0;
            }

            double residualPressure = residualPressureScore(target, targetBattlePokemon);
            if (residualPressure > 0.0) {
                score += residualPressure * 0.70;
            }
            if (hasPassiveRecoveryItem(attacker)) {
                score += 12.0;
            }
            if (hasProtectSynergyMove(availableMoves)) {
                score += 8.0;
            }
            // A target with unseenfist hits through protection, so protecting loses value.
            if (hasAbility(target, "unseenfist")) {
                score -= 28.0;
            }
            if (hasLikelyKoDamageOption(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    availableMoves
            )) {
                // When a likely KO is available, protecting costs more if the target's HP fraction
                // is at or below the configured threshold.
                score -= targetHpFraction(target) <= settings.statusOpeningKoLowHpThreshold ? 44.0 : 18.0;
            }
            score -= closingPressurePenalty(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    availableMoves,
                    true
            ) * 0.70;
        }
        return score;
    }

    @Nullable
    private BattlePokemon resolvePrimaryOpponentBattlePokemon(@Nullable BattlePokemon attackerBattlePokemon) {
        // With no actor or side, no opponent can be resolved, so null is returned.
        if (attackerBattlePokemon == null || attackerBattlePokemon.getActor() == null || attackerBattlePokemon.getActor().getSide() == null) {
            return null;
        }

        // Gone slots and slots without a battle Pokémon are removed before choosing.
        List<ActiveBattlePokemon> activeOpponents = attackerBattlePokemon.getActor().getSide().getOppositeSide().getActivePokemon().stream()
                .filter(active -> active != null && !active.isGone() && active.getBattlePokemon() != null)
                .toList();
        if (activeOpponents.isEmpty()) {
            return null;
        }
        if (activeOpponents.size() == 1) {
            return activeOpponents.get(0).getBattlePokemon();
        }

        // With several active opponents, pick the one with the highest HP plus attacking stats
        BattlePokemon best = null;
        // Starting at negative infinity makes the first candidate always win, even with a threat
        // of 0. Example: 120 HP + 90 Atk + 60 SpA gives a threat of 270.
        double bestThreat = Double.NEGATIVE_INFINITY;
        for (ActiveBattlePokemon opponent : activeOpponents) {
            BattlePokemon battlePokemon = opponent.getBattlePokemon();
            if (battlePokemon == null) {
                continue;
            }
            Pokemon opponentPokemon = battlePokemon.getEffectedPokemon();
            double threat = opponentPokemon != null
                    ? opponentPokemon.getCurrentHealth()
                    + opponentPokemon.getStat(Stats.ATTACK)
                    + opponentPokemon.getStat(Stats.SPECIAL_ATTACK)
                    : 0.0;
            if (threat > bestThreat) {
                bestThreat = threat;
                best = battlePokemon;
            }
        }
        return best;
    }
}
