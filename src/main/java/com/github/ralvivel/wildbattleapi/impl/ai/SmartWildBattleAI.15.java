package com.github.ralvivel.wildbattleapi.impl.ai;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Battle AI for wild encounters.
 */
public class SmartWildBattleAI implements BattleAI {

    private static final Random RANDOM = new Random();
    private static final Object AI_UTILITY_LOOKUP_LOCK = new Object();
    /**
     * Both short and long spellings are listed so either form matches.
     */
    private static final Set<String> NON_VOLATILE_STATUS_KEYS = Set.of(
        "brn", "burn",
        "par", "paralysis",
        "slp", "sleep",
        "psn", "poison",
        "tox", "toxic",
        "frz", "freeze"
    );
    /**
     * These are shared by all instances and set by the first lookup.
     */
    private static volatile boolean aiUtilityLookupAttempted;
    private static volatile Object aiUtilityInstance;
    private static volatile Method aiUtilityDamageMethod;
    private static volatile Method aiUtilityCanAffectStatusMethod;
    private static volatile Method aiUtilityStatusMovesGetterMethod;
    private static volatile Method aiUtilityTypeImmuneAbilitiesGetterMethod;
    private static volatile Method aiUtilityBoostFromMovesGetterMethod;
    private static volatile Map<String, String> cachedStatusMoves;
    private final WildBattleAPIConfig.AISettings settings;

    /**
     * Scores setting up a weather move. Only these four ids add move synergy; any other id gets
     * the base 18 plus the type bonus. Example: Sunny Day from a Fire type whose only synergistic
     * move is a 90-power single hit scores 18 + 12 + 10 + 4 + 12 = 56.
     */
    private double weatherMoveSynergy(Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, List<InBattleMove> availableMoves, @Nullable PokemonBattle battle, ElementalType preferredType, String normalizedWeatherMoveId) {
        double score = 18.0;
        if (this.hasElementalType(attacker, attackerBattlePokemon, preferredType)) {
            score += 12.0;
        }
        int synergisticDamageMoves = 0;
        double strongestSynergisticPower = 0.0;
        for (InBattleMove move : availableMoves) {
            MoveTemplate template = this.resolveMoveTemplate(move.getId());
            if (template == null || !this.isDamagingMove(template)) continue;
            String moveKey = normalizeKey(move.getId());
            ElementalType moveType = this.resolveMoveType(move.getId(), template, attacker, attackerBattlePokemon, battle);
            boolean synergisticMove = false;
            if (normalizedWeatherMoveId.equals("sunnyday") && (ElementalTypes.FIRE.equals(moveType) || "solarbeam".equals(moveKey) || "solarblade".equals(moveKey) || "weatherball".equals(moveKey))) {
                synergisticMove = true;
            } else if (normalizedWeatherMoveId.equals("raindance") && (ElementalTypes.WATER.equals(moveType) || "thunder".equals(moveKey) || "weatherball".equals(moveKey))) {
                synergisticMove = true;
            } else if (normalizedWeatherMoveId.equals("sandstorm") && (ElementalTypes.ROCK.equals(moveType) || ElementalTypes.GROUND.equals(moveType) || "weatherball".equals(moveKey))) {
                synergisticMove = true;
            } else if (normalizedWeatherMoveId.equals("snowscape") && (ElementalTypes.ICE.equals(moveType) || "auroraveil".equals(moveKey) || "weatherball".equals(moveKey))) {
                synergisticMove = true;
            }
            if (!synergisticMove) continue;
            ++synergisticDamageMoves;
            score += normalizedWeatherMoveId.equals("sandstorm") ? 8.0 : 10.0;
            // Power is multiplied by the expected hit count, so a multi-hit move can reach a
            // higher tier than its listed power.
            strongestSynergisticPower = Math.max(strongestSynergisticPower, this.resolveEffectivePower(move.getId(), template, attacker, attackerBattlePokemon, null, null, battle) * this.expectedMultiHitCount(moveKey, attacker));
        }
        score += synergisticDamageMoves >= 2 ? 8.0 : (synergisticDamageMoves == 1 ? 4.0 : 0.0);
        if (strongestSynergisticPower >= 110.0) {
            score += 18.0;
        } else if (strongestSynergisticPower >= 90.0) {
            score += 12.0;
        } else if (strongestSynergisticPower >= 60.0) {
            score += 6.0;
        }
        return score;
    }

    /**
     * Base 10, +8 for sharing the terrain type, -16 when not grounded, and +7 per damaging move of
     * that type or Terrain Pulse. A non-grounded user of the type with two such moves scores 10 +
     * 8 - 16 + 14 = 16.
     */
    private double terrainMoveSynergy(Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, List<InBattleMove> availableMoves, @Nullable PokemonBattle battle, ElementalType terrainType) {
        double score = 10.0;
        if (this.hasElementalType(attacker, attackerBattlePokemon, terrainType)) {
            score += 8.0;
        }
        if (!this.isGrounded(attacker, attackerBattlePokemon)) {
            score -= 16.0;
        }
        for (InBattleMove move : availableMoves) {
            MoveTemplate template = this.resolveMoveTemplate(move.getId());
            if (template == null || !this.isDamagingMove(template)) continue;
            String moveKey = normalizeKey(move.getId());
            if (!terrainType.equals(this.resolveMoveType(move.getId(), template, attacker, attackerBattlePokemon, battle)) && !"terrainpulse".equals(moveKey)) continue;
            score += 7.0;
        }
        return score;
    }

    private boolean hasHeldItem(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }
        try {
            // Any error while reading the held item counts as no item.
            return !pokemon.heldItem().method_7960();
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    private String abilityKey(@Nullable Pokemon pokemon) {
        if (pokemon == null || pokemon.getAbility() == null) {
            return "";
        }
        return normalizeKey(pokemon.getAbility().getName());
    }

    private boolean hasAbility(@Nullable Pokemon pokemon, String abilityId) {
        return this.abilityKey(pokemon).equals(normalizeKey(abilityId));
    }

    private double resolveStabMultiplier(Pokemon attacker, @Nullable ElementalType moveType) {
        if (!this.hasStab(attacker, moveType)) {
            return 1.0;
        }
        // Adaptability fixes the multiplier at 2.0 and ignores the configured STAB value.
        return this.hasAbility(attacker, "adaptability") ? 2.0 : this.settings.stabMultiplier;
    }

    private double randomJitter() {
        double range = this.settings.jitterRange;
        // The result is uniform in [-range, range). A range of 5 gives values from -5 up to just
        // under 5.
        return RANDOM.nextDouble() * range * 2.0 - range;
    }

    private boolean hasStab(Pokemon attacker, @Nullable ElementalType moveType) {
        if (moveType == null) {
            return false;
        }
        String moveTypeKey = this.typeKey(moveType);
        for (ElementalType type : attacker.getTypes()) {
            if (!moveTypeKey.equals(this.typeKey(type))) continue;
            return true;
        }
        return false;
    }

    private double getEffectiveness(String moveId, @Nullable ElementalType attackType, Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        String normalizedMoveId = normalizeKey(moveId);
        if (attackType == null) {
            return 1.0;
        }
        // Air Balloon makes Ground moves score 0 unless the target is forced to the ground. This
        // check runs ahead of the Flying Press branch.
        if (ElementalTypes.GROUND.equals(attackType) && this.hasHeldItem(target, "air_balloon") && !this.isForcedGrounded(targetBattlePokemon)) {
            return 0.0;
        }
        if ("flyingpress".equals(normalizedMoveId)) {
            // Flying Press is scored as both types at once. For example, a Fighting value of 2.0
            // times a Flying value of 0.5 gives 1.0.
            return this.getEffectiveness(ElementalTypes.FIGHTING, target, targetBattlePokemon) * this.getEffectiveness(ElementalTypes.FLYING, target, targetBattlePokemon);
        }
        double effectiveness = this.getEffectiveness(attackType, target, targetBattlePokemon);
        // Freeze-Dry quadruples the chart value against any Water type, so 0.5 becomes 2.0.
        if ("freezedry".equals(normalizedMoveId) && this.hasElementalType(target, targetBattlePokemon, ElementalTypes.WATER)) {
            effectiveness *= 4.0;
        }
        return effectiveness;
    }

    private double getEffectiveness(@Nullable ElementalType attackType, Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        if (attackType == null) {
            return 1.0;
        }
        // The check is repeated here so callers of this overload also get the Air Balloon rule.
        if (ElementalTypes.GROUND.equals(attackType) && this.hasHeldItem(target, "air_balloon") && !this.isForcedGrounded(targetBattlePokemon)) {
            return 0.0;
        }
        double result = 1.0;
        boolean suppressGroundImmunity = this.suppressGroundImmunity(attackType, targetBattlePokemon);
        for (ElementalType defenderType : this.getCurrentTypes(target, targetBattlePokemon)) {
            // Dropping Flying keeps its zero from wiping out the product, so a grounded Flying
            // target is scored by its other type alone.
            if (suppressGroundImmunity && ElementalTypes.FLYING.equals(defenderType)) continue;
            result *= this.getChartValue(attackType, defenderType);
        }
        return result;
    }

    private double getChartValue(ElementalType attackType, ElementalType defenderType) {
        Method method = tryResolveAiUtilityMethod();
        if (method == null || aiUtilityInstance == null) {
            return 1.0;
        }
        try {
            // Both types are swapped for the registered instance of the same name before the
            // reflected call, or kept as given when no instance is registered.
            ElementalType canonicalAttackType = this.canonicalType(attackType);
            ElementalType canonicalDefenderType = this.canonicalType(defenderType);
            Object result = method.invoke(aiUtilityInstance, canonicalAttackType, canonicalDefenderType);
            // A missing utility, a non-numeric result or any thrown error all yield a neutral 1.0.
            if (!(result instanceof Number number)) return 1.0;
            return number.doubleValue();
        }
        catch (Throwable ignored) {
            return 1.0;
        }
    }

    private ElementalType canonicalType(ElementalType type) {
        if (type == null) {
            return null;
        }
        ElementalType canonical = ElementalTypes.get(type.getName());
        return canonical != null ? canonical : type;
    }

    private ElementalType resolveMoveType(String moveId, MoveTemplate moveTemplate, @Nullable Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable PokemonBattle battle) {
        if (moveTemplate == null) {
            return null;
        }
        // A blank id falls back to the template name, which is how the two-argument overload
        // reaches the special cases below.
        String normalizedMoveId = normalizeKey(moveId.isBlank() ? moveTemplate.getName() : moveId);
        if ("weatherball".equals(normalizedMoveId)) {
            // Unknown or absent weather falls back to the template type.
            return switch (this.currentWeatherId(battle)) {
                case "sunny", "sunnyday", "desolateland" -> ElementalTypes.FIRE;
                case "raining", "raindance", "primordialsea" -> ElementalTypes.WATER;
                case "sandstorm" -> ElementalTypes.ROCK;
                case "hail", "snow", "snowscape" -> ElementalTypes.ICE;
                default -> this.fallbackMoveType(moveTemplate, attacker);
            };
        }
        // Terrain Pulse changes type only for a grounded attacker; otherwise it keeps its template
        // type.
        if ("terrainpulse".equals(normalizedMoveId) && attacker != null && this.isGrounded(attacker, attackerBattlePokemon)) {
            return switch (this.currentTerrainId(battle)) {
                case "electricterrain" -> ElementalTypes.ELECTRIC;
                case "grassyterrain" -> ElementalTypes.GRASS;
                case "psychicterrain" -> ElementalTypes.PSYCHIC;
                case "mistyterrain" -> ElementalTypes.FAIRY;
                default -> this.fallbackMoveType(moveTemplate, attacker);
            };
        }
        if ("terablast".equals(normalizedMoveId)) {
            ElementalType teraType = this.resolveActiveTeraType(attacker, attackerBattlePokemon);
            if (teraType != null) {
                return teraType;
            }
        }
        return this.fallbackMoveType(moveTemplate, attacker);
    }

    private ElementalType resolveMoveType(MoveTemplate moveTemplate, @Nullable Pokemon attacker) {
        return this.resolveMoveType(moveTemplate != null ? moveTemplate.getName() : "", moveTemplate, attacker, null, null);
    }

    private ElementalType fallbackMoveType(MoveTemplate moveTemplate, @Nullable Pokemon attacker) {
        if (moveTemplate == null) {
            return null;
        }
        try {
            // The attacker-dependent type is tried first, then the declared type. The result is
            // null only when both fail.
            ElementalType effective = moveTemplate.getEffectiveElementalType(attacker);
            if (effective != null) {
                return effective;
            }
        }
        catch (Throwable ignored) {
        }
        try {
            return moveTemplate.getElementalType();
        }
        catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private Method tryResolveAiUtilityMethod() {
        // Once a lookup has been attempted this path skips the lock; the volatile fields make the
        // stored handles visible to other threads.
        if (aiUtilityLookupAttempted) {
            return aiUtilityDamageMethod;
        }
        synchronized (AI_UTILITY_LOOKUP_LOCK) {
            if (aiUtilityLookupAttempted) {
                return aiUtilityDamageMethod;
            }
            // The flag is set before the lookup runs, so a failed lookup is never retried and
            // every later call takes the fast path with whatever handles were stored.
            aiUtilityLookupAttempted = true;
            try {
                Class<?> utilityClass = Class.forName("com.cobblemon.mod.common.battles.ai.strongBattleAI.AIUtility");
                aiUtilityInstance = utilityClass.getField("INSTANCE").get(null);
                aiUtilityDamageMethod = utilityClass.getMethod("getDamageMultiplier", ElementalType.class, ElementalType.class);
                aiUtilityCanAffectStatusMethod = utilityClass.getMethod("canAffectWithStatus", String.class, Iterable.class, Ability.class);
                aiUtilityStatusMovesGetterMethod = utilityClass.getMethod("getStatusMoves");
                aiUtilityTypeImmuneAbilitiesGetterMethod = utilityClass.getMethod("getTypeImmuneAbilities");
                aiUtilityBoostFromMovesGetterMethod = utilityClass.getMethod("getBoostFromMoves");
            }
            catch (Throwable ignored) {
                // Any failure clears every handle, so callers never use a partly resolved set;
                // each caller then falls back on its own default.
                aiUtilityInstance = null;
                aiUtilityDamageMethod = null;
                aiUtilityCanAffectStatusMethod = null;
                aiUtilityStatusMovesGetterMethod = null;
                aiUtilityTypeImmuneAbilitiesGetterMethod = null;
                aiUtilityBoostFromMovesGetterMethod = null;
            }
            return aiUtilityDamageMethod;
        }
    }

    @Nullable
    private String resolveStatusMoveKey(String moveId) {
        if (moveId == null || moveId.isBlank()) {
            return null;
        }
        Map<String, String> statusMoves = this.getStatusMoves();
        String key = normalizeKey(moveId);
        return statusMoves.get(key);
    }

    @Nullable
    private String resolveEvaluatedStatusMoveKey(String moveId, @Nullable Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon) {
        String normalizedMoveId = normalizeKey(moveId);
        // A non-Ghost Curse boosts the user, so it yields null instead of a status key.
        if (this.isSelfSetupCurse(normalizedMoveId, attacker, attackerBattlePokemon)) {
            return null;
        }
        return this.resolveStatusMoveKey(normalizedMoveId);
    }

    private boolean isSelfSetupCurse(String normalizedMoveId, @Nullable Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon) {
        // Curse from a non-Ghost user boosts the user and should not be scored as an opponent status penalty.
        return "curse".equals(normalizedMoveId)
            && attacker != null
            && !this.hasElementalType(attacker, attackerBattlePokemon, ElementalTypes.GHOST);
    }

    private boolean canAffectWithStatus(String statusKey, Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        this.tryResolveAiUtilityMethod();
        Method canAffectMethod = aiUtilityCanAffectStatusMethod;
        if (canAffectMethod != null && aiUtilityInstance != null) {
            try {
                // The target's current types and ability are passed in. A non-Boolean result or an
                // error drops to the local table.
                Object result = canAffectMethod.invoke(aiUtilityInstance, statusKey, this.getCurrentTypes(target, targetBattlePokemon), target.getAbility());
                if (result instanceof Boolean canAffect) {
                    return canAffect;
                }
            }
            catch (Throwable ignored) {
            }
        }
        return this.fallbackCanAffectWithStatus(statusKey, target, targetBattlePokemon);
    }

    private boolean isBlockedBySpecialAbility(String moveId, MoveTemplate moveTemplate, Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable ElementalType moveType) {
        String ability = this.abilityKey(target);
        if (ability.isBlank()) {
            return false;
        }
        if ("soundproof".equals(ability) && this.isSoundMove(moveId)) {
            return true;
        }
        if ("bulletproof".equals(ability) && this.isBulletproofBlockedMove(moveId)) {
            return true;
        }
        // Good as Gold blocks every non-damaging move, whatever its status key.
        if (!this.isDamagingMove(moveTemplate) && "goodasgold".equals(ability)) {
            return true;
        }
        if (this.isDamagingMove(moveTemplate) && "wonderguard".equals(ability)) {
            // Wonder Guard lets a damaging move through only when it is more than neutral, so 1.0
            // is blocked and 2.0 is not.
            return this.getEffectiveness(moveId, moveType, target, targetBattlePokemon) <= 1.0;
        }
        return false;
    }

    private boolean fallbackCanAffectWithStatus(String statusKey, Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        String ability = this.abilityKey(target);
        String normalizedStatus = normalizeKey(statusKey);
        // Only Purifying Salt uses this set; volatile effects such as confusion still get past it.
        boolean nonVolatileStatus = NON_VOLATILE_STATUS_KEYS.contains(normalizedStatus);
        if ("goodasgold".equals(ability)) {
            return false;
        }
        if ("purifyingsalt".equals(ability) && nonVolatileStatus) {
            return false;
        }
        boolean hasFire = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.FIRE);
        boolean hasElectric = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.ELECTRIC);
        boolean hasGrass = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.GRASS);
        boolean hasPoison = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.POISON);
        boolean hasSteel = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.STEEL);
        boolean hasGhost = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.GHOST);
        // Status keys not listed here are treated as able to land.
        return switch (normalizedStatus) {
            case "brn", "burn" -> !hasFire && !ability.equals("waterbubble") && !ability.equals("waterveil") && !ability.equals("flareboost") && !ability.equals("guts") && !ability.equals("magicguard");
            case "par", "paralysis" -> !hasElectric && !ability.equals("limber") && !ability.equals("guts");
            case "slp", "sleep" -> !hasGrass && !ability.equals("insomnia") && !ability.equals("sweetveil");
            case "confusion", "confuse" -> !(ability.equals("owntempo") || ability.equals("oblivious"));
            case "psn", "poison", "tox", "toxic" -> !hasPoison && !hasSteel && !ability.equals("immunity") && !ability.equals("poisonheal") && !ability.equals("guts") && !ability.equals("magicguard");
            case "cursed" -> !hasGhost && !ability.equals("magicguard");
            case "leech" -> !hasGrass && !ability.equals("liquidooze") && !ability.equals("magicguard");
            default -> true;
        };
    }

    private boolean hasElementalType(Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable ElementalType type) {
        if (type == null) {
            return false;
        }
        String expectedType = this.typeKey(type);
        for (ElementalType targetType : this.getCurrentTypes(target, targetBattlePokemon)) {
            if (!expectedType.equals(this.typeKey(targetType))) continue;
            return true;
        }
        return false;
    }

    private boolean isTypeImmuneByAbility(Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable ElementalType moveType) {
        if (moveType == null) {
            return false;
        }
        Ability ability = target.getAbility();
        if (ability == null) {
            return false;
        }
        String abilityKey = normalizeKey(ability.getName());
        // Levitate gives no Ground immunity while that immunity is suppressed.
        if (this.suppressGroundImmunity(moveType, targetBattlePokemon) && "levitate".equals(abilityKey)) {
            return false;
        }
        String immuneType = this.getTypeImmuneAbilities().get(abilityKey);
        return this.typeKey(moveType).equals(immuneType);
    }

    private boolean isTypeImmuneByTyping(Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable ElementalType moveType) {
        if (moveType == null) {
            return false;
        }
        String moveTypeKey = this.typeKey(moveType);
        Set<String> immuneTypes = FALLBACK_TYPE_IMMUNITIES.get(moveTypeKey);
        boolean suppressGroundImmunity = this.suppressGroundImmunity(moveType, targetBattlePokemon);
        if (immuneTypes != null) {
            for (ElementalType targetType : this.getCurrentTypes(target, targetBattlePokemon)) {
                String targetTypeKey = this.typeKey(targetType);
                // This reads as (suppressed and Flying) or not immune. A Flying defender is
                // skipped while ground immunity is suppressed, and any other type is skipped
                // unless the move type lists it as immune.
                if (suppressGroundImmunity && "flying".equals(targetTypeKey) || !immuneTypes.contains(targetTypeKey)) continue;
                return true;
            }
        }
        // Any zero chart product also counts as immunity, which covers Air Balloon and immunities
        // the local table does not list.
        return this.getEffectiveness(moveType, target, targetBattlePokemon) <= 0.0;
    }

    private Map<String, String> getStatusMoves() {
        Map<String, String> localCache = cachedStatusMoves;
        if (localCache != null) {
            return localCache;
        }
        // Local entries go in first, so the utility's entries override them on the same key. Pairs
        // that are not both Strings are skipped.
        Map<String, String> merged = new HashMap<>(FALLBACK_STATUS_MOVES);
        this.tryResolveAiUtilityMethod();
        Method getter = aiUtilityStatusMovesGetterMethod;
        if (getter != null && aiUtilityInstance != null) {
            try {
                Object result = getter.invoke(aiUtilityInstance);
                if (result instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        if (!(key instanceof String keyString) || !(value instanceof String valueString)) continue;
                        merged.put(normalizeKey(keyString), normalizeKey(valueString));
                    }
                }
            }
            catch (Throwable ignored) {
            }
        }
        // The immutable result is cached even when the utility is unavailable, so a map built only
        // from local entries is kept for the life of the class. Two threads arriving first may
        // each build it, and the last write is kept.
        localCache = Map.copyOf(merged);
        cachedStatusMoves = localCache;
        return localCache;
    }

}
