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
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public class SmartWildBattleAI implements BattleAI {
    /**
     * Holds both the short and the long key for each status because currentStatusKey can return
     * either form.
     */
    private static final Set<String> NON_VOLATILE_STATUS_KEYS = Set.of("brn", "burn", "par", "paralysis",
            "slp", "sleep", "psn", "poison", "tox", "toxic", "frz", "freeze");

    // Mud Sport halves Electric moves, Water Sport halves Fire moves.
    private double resolveFieldPowerDampeningMultiplier(@Nullable ElementalType moveType, @Nullable PokemonBattle battle) {
            // Missing type or battle means no dampening. At most one branch applies since a move
            // has one type.
            if (moveType == null || battle == null) {
                return 1.0D;
            }

            if (ElementalTypes.ELECTRIC.equals(moveType)
                && remainingBattleConditionTurnsAnyType(battle, "mudsport", 5) > 0) {
                return 0.5D;
            }
            if (ElementalTypes.FIRE.equals(moveType)
                && remainingBattleConditionTurnsAnyType(battle, "watersport", 5) > 0) {
                return 0.5D;
            }
            return 1.0D;
        }

    /**
     * True only for damaging moves whose base and resolved types differ in the way the attacker's
     * ability explains.
     */
    private boolean hasAteStylePowerBoost(Pokemon attacker, MoveTemplate moveTemplate, @Nullable ElementalType resolvedType) {
        String abilityKey = abilityKey(attacker);
        if (abilityKey.isBlank() || !isDamagingMove(moveTemplate)) {
                return false;
            }

        // Intentar obtener el tipo base del movimiento de forma segura
        ElementalType baseType = null;
        // Any Throwable from the move template is treated as no boost.
        try {
            baseType = moveTemplate.getElementalType();
        } catch (Throwable ignored) {
            // Si la API falla, asumir que no se aplica el bonus para estar seguros
            return false;
        }

        if (baseType == null || resolvedType == null) {
                return false;
            }

        // Verificar si el tipo base es NORMAL y el resuelto es diferente
        boolean baseNormal = ElementalTypes.NORMAL.equals(baseType);
        boolean resolvedNormal = ElementalTypes.NORMAL.equals(resolvedType);

        // Normal turned into another type points to a -ate ability. Any other type turned into
        // Normal points to Normalize. Other combinations return false.
        if (baseNormal && !resolvedNormal) {
            return "pixilate".equals(abilityKey) || "aerilate".equals(abilityKey) ||
                   "refrigerate".equals(abilityKey) || "galvanize".equals(abilityKey);
            }

        if (!baseNormal && resolvedNormal) {
            return "normalize".equals(abilityKey);
            }

        return false;
        }

    /**
     * An empty array means no secondary effect. The chance values themselves are not inspected, so
     * a listed 0 still counts.
     */
    private boolean hasSecondaryEffectChance(MoveTemplate moveTemplate) {
        return moveTemplate != null
                && moveTemplate.getEffectChances() != null
                && moveTemplate.getEffectChances().length > 0;
        }

    private boolean isLowHpTypeBoostAbility(String abilityKey, Pokemon attacker, @Nullable ElementalType moveType) {
        if (abilityKey == null || abilityKey.isBlank() || moveType == null) {
                return false;
            }
        // The boost still applies at exactly one third of max HP.
        if (targetHpFraction(attacker) > (1.0F / 3.0F)) {
                return false;
            }

        return ("blaze".equals(abilityKey) && ElementalTypes.FIRE.equals(moveType))
                || ("torrent".equals(abilityKey) && ElementalTypes.WATER.equals(moveType))
                || ("overgrow".equals(abilityKey) && ElementalTypes.GRASS.equals(moveType))
                || ("swarm".equals(abilityKey) && ElementalTypes.BUG.equals(moveType));
        }

    /**
     * Weather ids are compared exactly, as returned by currentWeatherId.
     */
    private boolean isSunnyWeather(String weather) {
        return "sunny".equals(weather) || "sunnyday".equals(weather) || "desolateland".equals(weather);
        }

    private boolean isRainWeather(String weather) {
        return "raining".equals(weather) || "raindance".equals(weather) || "primordialsea".equals(weather);
        }

    private boolean isSandstormWeather(String weather) {
        return "sandstorm".equals(weather);
        }

    private boolean isSoundMove(String moveId) {
        return SOUND_MOVE_IDS.contains(normalizeKey(moveId));
    }

    private boolean isBulletproofBlockedMove(String moveId) {
        return BULLETPROOF_MOVE_IDS.contains(normalizeKey(moveId));
    }

    private double getBattleAdjustedStatWithProjectedBoosts(Pokemon pokemon,
                                                            @Nullable BattlePokemon battlePokemon,
                                                            Stat stat,
                                                            Map<Stat, Integer> projectedBoosts) {
        int currentStage = getCurrentBoostStage(battlePokemon, stat);
        int addedStages = positiveBoostAmount(projectedBoosts, stat);
        // Current and projected stages are summed and then clamped, so +5 plus 3 added gives stage
        // 6 (×4.0), not 8.
        return pokemon.getStat(stat) * boostMultiplier(clampBoostStage(currentStage + addedStages));
    }

    /**
     * Stage +2 gives 2.0, +6 gives 4.0, -2 gives 0.5, -6 gives 0.25. Callers clamp the stage
     * first.
     */
    private double boostMultiplier(int stage) {
        if (stage >= 0) {
                return (2.0 + stage) / 2.0;
            }
        return 2.0 / (2.0 - stage);
        }
    
    private int clampBoostStage(int stage) {
        return Math.max(-6, Math.min(6, stage));
    }

    private int totalPositiveBoostStages(@Nullable BattlePokemon battlePokemon) {
        if (battlePokemon == null) {
                return 0;
            }

        int total = 0;
        for (Stat stat : List.of(Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK,
                                 Stats.SPECIAL_DEFENCE, Stats.SPEED, Stats.ACCURACY, Stats.EVASION)) {
            // Negative stages do not offset positive ones: +2 Attack and -2 Defence total 2. Null
            // gives 0.
            total += Math.max(0, getCurrentBoostStage(battlePokemon, stat));
        }
        return total;
    }

    private boolean hasAnyMajorStatus(@Nullable Pokemon pokemon) {
        return hasAnyMajorStatus(pokemon, null);
    }

    private boolean hasAnyMajorStatus(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        return !currentStatusKey(pokemon, battlePokemon).isBlank();
    }

    private boolean canBenefitFromStatusCureMove(String normalizedMoveId, Pokemon attacker,
                                                 @Nullable BattlePokemon attackerBattlePokemon) {
        // Refresh only helps the user and cures burn, paralysis and poison, not sleep or freeze.
        // Other cure moves count if any living party member or the attacker has a status.
        if ("refresh".equals(normalizedMoveId)) {
                return isRefreshCurableStatus(attacker, attackerBattlePokemon);
            }
        return countStatusedPartyPokemon(attackerBattlePokemon) > 0
               || hasAnyMajorStatus(attacker, attackerBattlePokemon);
        }

    private boolean hasUrgentSelfStatusCureOpportunity(Pokemon attacker,
                                                       @Nullable BattlePokemon attackerBattlePokemon,
                                                       List<InBattleMove> availableMoves) {
        // Without a major status, no urgent cure needed
        if (!hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
            return false;
        }

        // Check if we have a cure move available AND it can benefit us
        for (InBattleMove move : availableMoves) {
            if (move == null || !move.canBeUsed()) {
                continue;
            }
            String normalizedMoveId = normalizeKey(move.getId());
            if (isStatusCureUtilityMove(normalizedMoveId) || isDamagingStatusCureMove(normalizedMoveId)) {
                if (canBenefitFromStatusCureMove(normalizedMoveId, attacker, attackerBattlePokemon)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isRefreshCurableStatus(@Nullable Pokemon pokemon) {
        return isRefreshCurableStatus(pokemon, null);
    }

    private boolean isRefreshCurableStatus(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        String statusKey = currentStatusKey(pokemon, battlePokemon);
        return "brn".equals(statusKey)
            || "burn".equals(statusKey)
            || "par".equals(statusKey)
            || "paralysis".equals(statusKey)
            || "psn".equals(statusKey)
            || "poison".equals(statusKey)
            || "tox".equals(statusKey)
            || "toxic".equals(statusKey);
        }

    /**
     * Counts living party pokemon of the attacker's actor that have any major status condition.
     */
    private int countStatusedPartyPokemon(@Nullable BattlePokemon attackerBattlePokemon) {
        if (attackerBattlePokemon == null || attackerBattlePokemon.getActor() == null
                || attackerBattlePokemon.getActor().getPokemonList() == null) {
            return 0;
        }
        int count = 0;
        for (BattlePokemon partyPokemon : attackerBattlePokemon.getActor().getPokemonList()) {
            // Fainted members are skipped, so their status does not count.
            if (partyPokemon == null || partyPokemon.getHealth() <= 0) {
                continue;
            }
            if (hasAnyMajorStatus(partyPokemon.getEffectedPokemon(), partyPokemon)) {
                count++;
            }
        }
        return count;
    }

    private double selfStatusCureValue(String statusKey,
                                       Pokemon attacker,
                                       @Nullable BattlePokemon attackerBattlePokemon,
                                       @Nullable Pokemon target,
                                       @Nullable BattlePokemon targetBattlePokemon,
                                       @Nullable PokemonBattle battle) {
        String normalizedStatusKey = normalizeKey(statusKey);
        // Base scores by status. An unknown or blank key scores 60. Penalties below stack: burn on
        // a Guts physical attacker gives 120 + 36 - 26 = 130, and toxic with Poison Heal and Guts
        // gives 160 - 36 - 26 = 98.
        double score = switch (normalizedStatusKey) {
                case "tox", "toxic" -> 160.0;
                case "psn", "poison" -> 120.0;
                case "brn", "burn" -> 120.0 + (isLikelyPhysicalAttacker(attacker) ? 36.0 : 0.0);
                case "par", "paralysis" -> {
                    double value = 110.0;
                    // The outsped bonus is skipped under Trick Room, where the slower side acts
                    // first, so being slower is no loss there.
                    if (!"trickroom".equals(currentRoomId(battle))
                            && target != null
                            && getEffectiveSpeedStat(target, targetBattlePokemon, battle) > getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
                        value += 36.0;
                    }
                    yield value;
                }
                case "slp", "sleep", "frz", "freeze" -> 140.0;
                default -> 60.0;
        };

        // Flare Boost gains from burn, so curing it is worth less.
        if (("brn".equals(normalizedStatusKey) || "burn".equals(normalizedStatusKey))
                && hasAbility(attacker, "flareboost")) {
            score -= 30.0;
            }
        // Poison Heal and Toxic Boost gain from poison, so curing it is worth less.
        if ((("psn".equals(normalizedStatusKey)
            || "poison".equals(normalizedStatusKey)
            || "tox".equals(normalizedStatusKey)
            || "toxic".equals(normalizedStatusKey))
            && (hasAbility(attacker, "poisonheal") || hasAbility(attacker, "toxicboost")))) {
            score -= 36.0;
            }
        // These abilities benefit from any major status, hence the flat cut across every key.
        if ((hasAbility(attacker, "guts")
            || hasAbility(attacker, "quickfeet")
            || hasAbility(attacker, "marvelscale"))
                && NON_VOLATILE_STATUS_KEYS.contains(normalizedStatusKey)) {
            score -= 26.0;
        }
        return score;
    }

    private boolean isPoisoned(@Nullable Pokemon pokemon) {
        return isPoisoned(pokemon, null);
    }

    private boolean isPoisoned(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        String statusKey = currentStatusKey(pokemon, battlePokemon);
        return "psn".equals(statusKey)
            || "tox".equals(statusKey)
            || "poison".equals(statusKey)
            || "toxic".equals(statusKey);
        }

    private boolean isSleeping(@Nullable Pokemon pokemon) {
        return isSleeping(pokemon, null);
        }

    private boolean isSleeping(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        String statusKey = currentStatusKey(pokemon, battlePokemon);
        return "slp".equals(statusKey)
            || "sleep".equals(statusKey);
    }

    private boolean isParalyzed(@Nullable Pokemon pokemon) {
        return isParalyzed(pokemon, null);
    }

    private boolean isParalyzed(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        String statusKey = currentStatusKey(pokemon, battlePokemon);
        return "par".equals(statusKey)
            || "paralysis".equals(statusKey);
        }

    private boolean isBurned(@Nullable Pokemon pokemon) {
        return isBurned(pokemon, null);
        }

    private boolean isBurned(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        String statusKey = currentStatusKey(pokemon, battlePokemon);
        return "brn".equals(statusKey)
            || "burn".equals(statusKey);
    }

    private String currentStatusKey(@Nullable Pokemon pokemon) {
        return currentStatusKey(pokemon, null);
    }

    /**
     * A status on the Pokemon itself wins. The battle context is consulted only when none is set.
     * Both sources are normalized, so either the short or the long key form can come back. The
     * result is "" when nothing is found.
     */
    private String currentStatusKey(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        if (pokemon != null
                && pokemon.getStatus() != null
                && pokemon.getStatus().getStatus() != null) {
            return normalizeKey(pokemon.getStatus().getStatus().getShowdownName());
        }
        if (battlePokemon == null || battlePokemon.getContextManager() == null
                || battlePokemon.getContextManager().get(BattleContext.Type.STATUS) == null
                || battlePokemon.getContextManager().get(BattleContext.Type.STATUS).isEmpty()) {
                    return "";
                }

        // Find the last element in the collection (iteration order as proxy for recency)
        Collection<BattleContext> statuses = battlePokemon.getContextManager().get(BattleContext.Type.STATUS);
        BattleContext latestStatus = null;
        for (BattleContext statusContext : statuses) {
            latestStatus = statusContext; // Keep updating to get the last one
        }

        return latestStatus != null ? normalizeKey(latestStatus.getId()) : "";
        }

    private double highestStatBoostMultiplier(Pokemon pokemon,
                                              @Nullable BattlePokemon battlePokemon,
                                              @Nullable PokemonBattle battle,
                                              Stat stat) {
        if (!isHighestStatBoostActive(pokemon, battlePokemon, battle, stat)) {
            return 1.0;
        }

        // Speed gets 1.5. Every other stat gets 1.3.
        return Stats.SPEED.equals(stat) ? 1.5 : 1.3;
        }

    private boolean isHighestStatBoostActive(Pokemon pokemon,
                                             @Nullable BattlePokemon battlePokemon,
                                             @Nullable PokemonBattle battle,
                                             Stat stat) {
        String ability = abilityKey(pokemon);
        if (!"protosynthesis".equals(ability) && !"quarkdrive".equals(ability)) {
                return false;
            }

        boolean active = false;
        if ("protosynthesis".equals(ability)) {
            // Booster Energy activates either ability regardless of weather or terrain.
            active = isSunnyWeather(currentWeatherId(battle)) || hasHeldItem(pokemon, "booster_energy");
        } else if ("quarkdrive".equals(ability)) {
            active = "electricterrain".equals(currentTerrainId(battle)) || hasHeldItem(pokemon, "booster_energy");
        }

        if (!active) {
                return false;
            }

        // These come from getBattleAdjustedStat, before the item, weather and Tailwind factors
        // applied in the speed path.
        Map<Stat, Double> statValues = Map.of(
                Stats.ATTACK, getBattleAdjustedStat(pokemon, battlePokemon, Stats.ATTACK),
                Stats.DEFENCE, getBattleAdjustedStat(pokemon, battlePokemon, Stats.DEFENCE),
                Stats.SPECIAL_ATTACK, getBattleAdjustedStat(pokemon, battlePokemon, Stats.SPECIAL_ATTACK),
                Stats.SPECIAL_DEFENCE, getBattleAdjustedStat(pokemon, battlePokemon, Stats.SPECIAL_DEFENCE),
                Stats.SPEED, getBattleAdjustedStat(pokemon, battlePokemon, Stats.SPEED)
        );
        double highest = Double.NEGATIVE_INFINITY;
        for (double value : statValues.values()) {
            highest = Math.max(highest, value);
            }

        // Ties within 0.0001 all count as highest, so several stats can report active at once. A
        // stat outside the five compares as 0.0 and matches only if all five are about 0.
        return Math.abs(statValues.getOrDefault(stat, 0.0) - highest) < 0.0001;
        }

    private double getEffectiveSpeedStat(Pokemon pokemon, @Nullable BattlePokemon battlePokemon, @Nullable PokemonBattle battle) {
        double speed = getBattleAdjustedStat(pokemon, battlePokemon, Stats.SPEED);
        // Item and ability factors compound. With Choice Scarf and Chlorophyll in sun, 100 speed
        // becomes 300, and Tailwind below doubles that to 600.
        speed *= resolveSpeedItemAndAbilityMultiplier(pokemon, battlePokemon, battle);

        BattleSide side = getSide(battlePokemon);
        // Tailwind is applied after item and ability factors and only when the side can be
        // resolved.
        if (side != null && hasSideContext(side, BattleContext.Type.TAILWIND, "tailwind")) {
            speed *= 2.0;
        }
        return speed;
    }

    private double resolveSpeedItemAndAbilityMultiplier(Pokemon pokemon, @Nullable BattlePokemon battlePokemon, @Nullable PokemonBattle battle) {
        double multiplier = 1.0;
        String itemKey = itemKey(pokemon);
        if ("choice_scarf".equals(itemKey) || "choicescarf".equals(itemKey)) {
                multiplier *= 1.5;
            }

        String abilityKey = abilityKey(pokemon);
        String weather = currentWeatherId(battle);
        if ("chlorophyll".equals(abilityKey) && isSunnyWeather(weather)) {
                multiplier *= 2.0;
            }
        if ("swiftswim".equals(abilityKey) && isRainWeather(weather)) {
                multiplier *= 2.0;
        }
        if ("sandrush".equals(abilityKey) && isSandstormWeather(weather)) {
                multiplier *= 2.0;
            }
        if ("slushrush".equals(abilityKey) && isSnowWeather(weather)) {
                multiplier *= 2.0;
            }

        // Reuses the ability check, so a speed-highest Protosynthesis or Quark Drive adds ×1.5.
        // The multiplier here stands in for highestStatBoostMultiplier's speed case, so both must
        // not be applied together.
        if (isHighestStatBoostActive(pokemon, battlePokemon, battle, Stats.SPEED)) {
            multiplier *= 1.5;
        }

        return multiplier;
    }

    private boolean isLikelyPhysicalAttacker(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }

        int physicalMoves = countKnownDamagingMovesByCategory(pokemon, DamageCategories.INSTANCE.getPHYSICAL());
        int specialMoves = countKnownDamagingMovesByCategory(pokemon, DamageCategories.INSTANCE.getSPECIAL());

        // With equal counts, Attack >= Special Attack decides, and isLikelySpecialAttacker uses
        // the strict opposite. For a non-null Pokemon exactly one of the two is true.
        if (physicalMoves != specialMoves) {
            return physicalMoves > specialMoves;
        }

        // Si no hay información concreta de movimientos, usar una preferencia suave por el ataque.
        return pokemon.getStat(Stats.ATTACK) >= pokemon.getStat(Stats.SPECIAL_ATTACK);
    }

    private boolean isLikelySpecialAttacker(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }

        int physicalMoves = countKnownDamagingMovesByCategory(pokemon, DamageCategories.INSTANCE.getPHYSICAL());
        int specialMoves = countKnownDamagingMovesByCategory(pokemon, DamageCategories.INSTANCE.getSPECIAL());

        if (physicalMoves != specialMoves) {
            return specialMoves > physicalMoves;
        }

        // Strict comparison keeps this the complement of isLikelyPhysicalAttacker on a tie.
        return pokemon.getStat(Stats.SPECIAL_ATTACK) > pokemon.getStat(Stats.ATTACK);
    }

    /**
     * Only checks that evolution entries exist, not whether their conditions are met. Any failure
     * counts as no evolution.
     */
    private boolean canEvolve(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }
        try {
            return pokemon.getForm() != null
                    && pokemon.getForm().getEvolutions() != null
                    && !pokemon.getForm().getEvolutions().isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String itemKey(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
        return "";
    }
        // An empty held stack or any failure while reading the item gives "".
        try {
            if (pokemon.heldItem().method_7960()) {
                return "";
            }
            return normalizeKey(class_7923.field_41178.method_10221(pokemon.heldItem().method_7909()).method_12832());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private boolean hasHeldItem(@Nullable Pokemon pokemon, String itemId) {
        // Both sides are normalized, so either key style can be passed.
        return itemKey(pokemon).equals(normalizeKey(itemId));
    }

    /**
     * Hail and both snow ids count as snow for Slush Rush.
     */
    private boolean isSnowWeather(String weather) {
        return "hail".equals(weather) || "snow".equals(weather) || "snowscape".equals(weather);
    }
}
