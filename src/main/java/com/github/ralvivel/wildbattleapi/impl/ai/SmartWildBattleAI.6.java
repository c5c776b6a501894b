package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.Collection;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SmartWildBattleAI implements BattleAI {

    private static final Random RANDOM = new Random();
    /**
     * Both short and long spellings are listed because status keys can arrive in either form.
     */
    private static final Set<String> NON_VOLATILE_STATUS_KEYS = Set.of(
        "brn", "burn", "par", "paralysis", "slp", "sleep", "psn", "poison", "tox", "toxic", "frz", "freeze"
    );
    /**
     * Volatile ids that force a target onto the ground for immunity and terrain checks.
     */
    private static final Set<String> SMACKDOWN_EFFECT_CONTEXTS = Set.of("smackdown", "grounded");

    private final WildBattleAPIConfig.AISettings settings;

    private enum ImmuneReason { NONE, DAMAGE_IMMUNE, STATUS_IMMUNE }

    /**
     * Per-battle decision memory, cleared by resetDecisionMemoryIfBattleChanged when the battle id
     * changes.
     */
    private float lastKnownOpponentHpFraction = 1.0f;
    private String lastSelectedMoveKey = "";
    private int sameMoveStreak = 0;
    private String lastBattleIdKey = "";
    private String lastLingeringTrapTargetKey = "";
    private int lastLingeringTrapTurn = Integer.MIN_VALUE;
    private String lastTerrainMoveKey = "";
    private int lastTerrainTurn = Integer.MIN_VALUE;

    // Rolls against the configured mistake chance; true means immune choices must be avoided this time.
    private boolean shouldStrictlyAvoidImmuneChoices() {
        // The chance is clamped to 0..1 first. A chance of 0 or below always means strict.
        // Otherwise strict is returned when the roll reaches the chance, so 0.25 gives strict
        // about 75% of the time. A chance of 1.0 never gives strict, since nextDouble stays below
        // 1.
        double chance = Math.max(0.0, Math.min(1.0, settings.immuneMoveMistakeChance));
        return chance <= 0.0 || RANDOM.nextDouble() >= chance;
    }

    /**
     * Fallback immunity check with no battle context. Damaging moves check the ability, then
     * typing, then special abilities. Status-pressure utility moves are stopped by a substitute or
     * by battle state. Other status moves are blocked by an existing major status, abilities,
     * status rules, and Electric paralysis against Ground.
     */
    private boolean isHardImmune(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        if (target == null) {
            return false;
        }

        String normalizedMoveId = normalizeKey(moveId);
        if (isSelfSetupCurse(normalizedMoveId, attacker, null)) {
            return false;
        }

        ElementalType moveType = resolveMoveType(moveTemplate, attacker);
        if (isDamagingMove(moveTemplate)) {
            String moveTypeKey = typeKey(moveType);
            String abilityKey = normalizeKey(target.getAbility() != null ? target.getAbility().getName() : "");

            String immuneTypeByAbility = FALLBACK_TYPE_IMMUNE_ABILITIES.get(abilityKey);
            // A Ground move against a target held down by a smackdown-style context ignores both
            // Levitate and the Flying typing. The ability and typing checks below honour this
            // flag.
            boolean suppressGroundImmunity = suppressGroundImmunity(moveType, targetBattlePokemon);
            if (!moveTypeKey.isBlank() && moveTypeKey.equals(immuneTypeByAbility)
                && !(suppressGroundImmunity && "levitate".equals(abilityKey))) {
                return true;
            }

            Set<String> immuneTyping = FALLBACK_TYPE_IMMUNITIES.get(moveTypeKey);
            if (immuneTyping != null) {
                for (ElementalType targetType : getCurrentTypes(target, targetBattlePokemon)) {
                    String targetTypeKey = typeKey(targetType);
                    // A grounded Flying type loses only its Flying-based immunity; any other type
                    // it has is still checked.
                    if (suppressGroundImmunity && "flying".equals(targetTypeKey)) {
                        continue;
                    }

                    if (immuneTyping.contains(targetTypeKey)) {
                        return true;
                    }
                }
            }

            if (isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType)) {
                return true;
            }

            return false;
        }

        if (isStatusPressureUtilityMove(normalizedMoveId)) {
            if (targetBattlePokemon != null && hasVolatileContext(targetBattlePokemon, "substitute")) {
                return true;
            }
            if (isStatusPressureUtilityMoveBlockedByBattleState(normalizedMoveId, targetBattlePokemon)) {
                return true;
            }
            return isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType);
        }

        String statusKey = resolveEvaluatedStatusMoveKey(normalizedMoveId, attacker, null);
        if (statusKey == null) {
            return false;
        }

        String normalizedStatus = normalizeKey(statusKey);
        // A target with a major status cannot take another non-volatile one, but volatile statuses
        // can still land.
        if (hasAnyMajorStatus(target, targetBattlePokemon) && NON_VOLATILE_STATUS_KEYS.contains(normalizedStatus)) {
            return true;
        }

        if (isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType)) {
            return true;
        }

        if (isTypeImmuneByAbility(target, targetBattlePokemon, moveType)) {
            return true;
        }

        if (!fallbackCanAffectWithStatus(statusKey, target, targetBattlePokemon)) {
            return true;
        }

        if ("electric".equals(typeKey(moveType))
            && ("par".equals(normalizedStatus) || "paralysis".equals(normalizedStatus))
            && hasElementalType(target, targetBattlePokemon, ElementalTypes.GROUND)) {
            return true;
        }

        return false;
    }

    private ImmuneReason determineImmuneReason(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable Pokemon target) {
        return determineImmuneReason(moveId, moveTemplate, attacker, target, null, null);
    }

    /**
     * Damaging moves can only report DAMAGE_IMMUNE and non-damaging ones only STATUS_IMMUNE. A
     * null target or a self-targeted Curse is never immune.
     */
    private ImmuneReason determineImmuneReason(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable Pokemon target, @Nullable ActiveBattlePokemon targetActive, @Nullable PokemonBattle battle) {
        if (target == null) {
            return ImmuneReason.NONE;
        }

        String normalizedMoveId = normalizeKey(moveId);
        if (isSelfSetupCurse(normalizedMoveId, attacker, null)) {
            return ImmuneReason.NONE;
        }

        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        ElementalType moveType = resolveMoveType(moveId, moveTemplate, attacker, null, battle);
        if (isDamagingMove(moveTemplate)) {
            if (isTypeImmuneByAbility(target, targetBattlePokemon, moveType)) {
                return ImmuneReason.DAMAGE_IMMUNE;
            }
            if (isTypeImmuneByTyping(target, targetBattlePokemon, moveType)) {
                return ImmuneReason.DAMAGE_IMMUNE;
            }
            if (isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType)) {
                return ImmuneReason.DAMAGE_IMMUNE;
            }
            return ImmuneReason.NONE;
        }

        if (isStatusPressureUtilityMove(normalizedMoveId)) {
            if (isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType)) {
                return ImmuneReason.STATUS_IMMUNE;
            }
            if (targetBattlePokemon != null && hasVolatileContext(targetBattlePokemon, "substitute")) {
                return ImmuneReason.STATUS_IMMUNE;
            }
            if (isStatusPressureUtilityMoveBlockedByBattleState(normalizedMoveId, targetBattlePokemon)) {
                return ImmuneReason.STATUS_IMMUNE;
            }
            return ImmuneReason.NONE;
        }

        String statusKey = resolveEvaluatedStatusMoveKey(normalizedMoveId, attacker, null);
        if (statusKey == null) {
            return ImmuneReason.NONE;
        }

        if (hasAnyMajorStatus(target, targetBattlePokemon) && NON_VOLATILE_STATUS_KEYS.contains(normalizeKey(statusKey))) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        if (isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType)) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        if (isTypeImmuneByAbility(target, targetBattlePokemon, moveType)) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        if (!canAffectWithStatus(statusKey, target, targetBattlePokemon)) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        // Battle-state blocks need both the battle and the active slot, so the four-argument
        // overload always skips them.
        if (battle != null && targetActive != null && isStatusBlockedByBattleState(moveId, moveTemplate, attacker, target, targetActive, battle)) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        if (moveType != null && ElementalTypes.ELECTRIC.equals(moveType)
            && (statusKey.equals("par") || statusKey.equals("paralysis"))
            && isTypeImmuneByTyping(target, targetBattlePokemon, moveType)) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        return ImmuneReason.NONE;
    }

    /**
     * A substitute blocks every resolved status move. A volatile status is blocked only when the
     * same effect is already present. A non-volatile status is also blocked by Safeguard on the
     * target's side or by terrain.
     */
    private boolean isStatusBlockedByBattleState(String moveId, MoveTemplate moveTemplate, Pokemon attacker, Pokemon target, ActiveBattlePokemon targetActive, PokemonBattle battle) {
        if (isDamagingMove(moveTemplate)) {
            return false;
        }

        String statusKey = resolveStatusMoveKey(normalizeKey(moveId));
        if (statusKey == null) {
            return false;
        }

        String normalizedStatusKey = normalizeKey(statusKey);
        boolean nonVolatileStatus = NON_VOLATILE_STATUS_KEYS.contains(normalizedStatusKey);
        BattlePokemon targetBattlePokemon = targetActive.getBattlePokemon();
        if (targetBattlePokemon == null) {
            return false;
        }

        if (hasVolatileContext(targetBattlePokemon, "substitute")) {
            return true;
        }

        // Each volatile status matches under both of its spellings, for example "confuse" against
        // a "confusion" context.
        if (!nonVolatileStatus && hasEquivalentVolatileStatus(targetBattlePokemon, normalizedStatusKey)) {
            return true;
        }

        if (!nonVolatileStatus) {
            return false;
        }

        if (hasSideContext(targetActive.getSide(), BattleContext.Type.MISC, "safeguard")) {
            return true;
        }

        String terrain = currentTerrainId(battle);
        if (terrain.isBlank()) {
            return false;
        }

        // Terrain only protects grounded Pokemon.
        if (!isGrounded(target, targetBattlePokemon)) {
            return false;
        }

        if ("mistyterrain".equals(terrain)) {
            return true;
        }

        // Electric Terrain stops only sleep; Misty Terrain stops every non-volatile status.
        return isSleepStatus(normalizedStatusKey)
            && "electricterrain".equals(terrain);
    }

    private boolean hasEquivalentVolatileStatus(BattlePokemon targetBattlePokemon, String normalizedStatusKey) {
        return switch (normalizedStatusKey) {
            case "confuse", "confusion" -> hasAnyVolatileContext(targetBattlePokemon, Set.of("confusion", "confuse"));
            case "cursed", "curse" -> hasAnyVolatileContext(targetBattlePokemon, Set.of("curse", "cursed"));
            case "leech", "leechseed" -> hasAnyVolatileContext(targetBattlePokemon, Set.of("leechseed", "leech"));
            default -> false;
        };
    }

    private boolean isSleepStatus(String normalizedStatusKey) {
        return "slp".equals(normalizedStatusKey) || "sleep".equals(normalizedStatusKey);
    }

    /**
     * Forced grounding is checked first, so it outweighs Flying typing, Levitate, Magnet Rise and
     * Telekinesis.
     */
    private boolean isGrounded(Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        if (isForcedGrounded(targetBattlePokemon)) {
            return true;
        }

        if (hasElementalType(target, targetBattlePokemon, ElementalTypes.FLYING)) {
            return false;
        }

        String abilityKey = normalizeKey(target.getAbility() != null ? target.getAbility().getName() : "");
        if ("levitate".equals(abilityKey)) {
            return false;
        }

        if (targetBattlePokemon != null && hasAnyVolatileContext(targetBattlePokemon, Set.of("magnetrise", "telekinesis"))) {
            return false;
        }

        return true;
    }

    private boolean isForcedGrounded(@Nullable BattlePokemon targetBattlePokemon) {
        return targetBattlePokemon != null && hasAnyVolatileContext(targetBattlePokemon, SMACKDOWN_EFFECT_CONTEXTS);
    }

    private boolean suppressGroundImmunity(@Nullable ElementalType moveType, @Nullable BattlePokemon targetBattlePokemon) {
        return moveType != null
            && ElementalTypes.GROUND.equals(moveType)
            && isForcedGrounded(targetBattlePokemon);
    }

    private boolean hasSideContext(BattleSide side, BattleContext.Type bucketType, String effectId) {
        if (side == null || side.getContextManager() == null) {
            return false;
        }
        Collection<BattleContext> contexts = side.getContextManager().get(bucketType);
        return contextsContainAny(contexts, Set.of(normalizeKey(effectId)));
    }

    /**
     * Returns "" when there is no battle, no manager or no terrain. Otherwise it returns the
     * normalized id of the last context in the bucket.
     */
    private String currentTerrainId(PokemonBattle battle) {
        if (battle == null || battle.getContextManager() == null) {
            return "";
        }
        Collection<BattleContext> terrainContexts = battle.getContextManager().get(BattleContext.Type.TERRAIN);
        if (terrainContexts == null || terrainContexts.isEmpty()) {
            return "";
        }

        // The last context in the bucket is taken as the current one.
        BattleContext latest = null;
        for (BattleContext context : terrainContexts) {
            latest = context;
        }
        return latest == null ? "" : normalizeKey(latest.getId());
    }

    /**
     * Same last-entry rule as terrain, for the weather bucket.
     */
    private String currentWeatherId(@Nullable PokemonBattle battle) {
        if (battle == null || battle.getContextManager() == null) {
            return "";
        }
        Collection<BattleContext> weatherContexts = battle.getContextManager().get(BattleContext.Type.WEATHER);
        if (weatherContexts == null || weatherContexts.isEmpty()) {
            return "";
        }

        BattleContext latest = null;
        for (BattleContext context : weatherContexts) {
            latest = context;
        }
        return latest == null ? "" : normalizeKey(latest.getId());
    }

    /**
     * Same last-entry rule as terrain, for the room bucket.
     */
    private String currentRoomId(@Nullable PokemonBattle battle) {
        if (battle == null || battle.getContextManager() == null) {
            return "";
        }
        Collection<BattleContext> roomContexts = battle.getContextManager().get(BattleContext.Type.ROOM);
        if (roomContexts == null || roomContexts.isEmpty()) {
            return "";
        }

        BattleContext latest = null;
        for (BattleContext context : roomContexts) {
            latest = context;
        }
        return latest == null ? "" : normalizeKey(latest.getId());
    }

    @Nullable
    private BattleSide getSide(@Nullable BattlePokemon battlePokemon) {
        return battlePokemon == null || battlePokemon.getActor() == null ? null : battlePokemon.getActor().getSide();
    }

    /**
     * A null battle or battle id maps to "". A first call with such a battle therefore matches the
     * initial key and resets nothing.
     */
    private void resetDecisionMemoryIfBattleChanged(PokemonBattle battle) {
        String battleIdKey = battle == null || battle.getBattleId() == null ? "" : battle.getBattleId().toString();
        if (battleIdKey.equals(lastBattleIdKey)) {
            return;
        }

        lastBattleIdKey = battleIdKey;
        lastKnownOpponentHpFraction = 1.0f;
        lastSelectedMoveKey = "";
        sameMoveStreak = 0;
        lastLingeringTrapTargetKey = "";
        // Integer.MIN_VALUE marks that no turn has been recorded, so later turn-gap checks cannot
        // be met by accident.
        lastLingeringTrapTurn = Integer.MIN_VALUE;
        lastTerrainMoveKey = "";
        lastTerrainTurn = Integer.MIN_VALUE;
    }

    @Nullable
    private ActiveBattlePokemon getActiveBattlePokemon(@Nullable BattlePokemon battlePokemon) {
        if (battlePokemon == null || battlePokemon.getActor() == null) {
            return null;
        }

        // The match is by reference first, then by UUID, so a different BattlePokemon instance for
        // the same Pokemon is still found.
        for (ActiveBattlePokemon activeBattlePokemon : battlePokemon.getActor().getActivePokemon()) {
            if (activeBattlePokemon == null) {
                continue;
            }
            BattlePokemon activeBattlePokemonRef = activeBattlePokemon.getBattlePokemon();
            if (activeBattlePokemonRef == battlePokemon) {
                return activeBattlePokemon;
            }
            if (activeBattlePokemonRef != null && battlePokemon.getUuid().equals(activeBattlePokemonRef.getUuid())) {
                return activeBattlePokemon;
            }
        }
        return null;
    }

    private boolean hasAnySideContext(BattleSide side, BattleContext.Type bucketType, Set<String> effectIds) {
        if (side == null || side.getContextManager() == null) {
            return false;
        }
        if (effectIds == null || effectIds.isEmpty()) {
            return false;
        }

        Collection<BattleContext> contexts = side.getContextManager().get(bucketType);
        return contextsContainAny(contexts, effectIds);
    }

    /**
     * Counts matching entries rather than testing presence, so stacked layers of one hazard each
     * add one. Returns 0 for a null side, manager or bucket, or a blank id.
     */
    private int countSideContexts(BattleSide side, BattleContext.Type bucketType, String effectId) {
        if (side == null || side.getContextManager() == null || effectId == null || effectId.isBlank()) {
            return 0;
        }

        Collection<BattleContext> contexts = side.getContextManager().get(bucketType);
        if (contexts == null || contexts.isEmpty()) {
            return 0;
        }

        String expected = normalizeKey(effectId);
        int count = 0;
        for (BattleContext context : contexts) {
            if (context == null) {
                continue;
            }
            if (expected.equals(normalizeKey(context.getId()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Every hazard context counts, whatever its kind or layer.
     */
    private int totalHazardCount(BattleSide side) {
        if (side == null || side.getContextManager() == null) {
            return 0;
        }

        Collection<BattleContext> contexts = side.getContextManager().get(BattleContext.Type.HAZARD);
        return contexts == null ? 0 : contexts.size();
    }

    /**
     * Counts party members with health above zero across every actor on the side. Null actors,
     * lists and entries are skipped.
     */
    private int remainingPokemonCount(BattleSide side) {
        if (side == null || side.getActors() == null) {
            return 0;
        }

        int count = 0;
        for (BattleActor actor : side.getActors()) {
            if (actor == null || actor.getPokemonList() == null) {
                continue;
            }
            for (BattlePokemon partyMon : actor.getPokemonList()) {
                if (partyMon != null && partyMon.getHealth() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Normalizes the single id, unlike hasAnyVolatileContext, which expects normalized ids.
     */
    private boolean hasVolatileContext(BattlePokemon battlePokemon, String effectId) {
        return hasAnyVolatileContext(battlePokemon, Set.of(normalizeKey(effectId)));
    }

    private boolean hasAnyVolatileContext(BattlePokemon battlePokemon, Set<String> effectIds) {
        if (battlePokemon == null || battlePokemon.getContextManager() == null) {
            return false;
        }
        Collection<BattleContext> contexts = battlePokemon.getContextManager().get(BattleContext.Type.VOLATILE);
        return contextsContainAny(contexts, effectIds);
    }

    /**
     * Only the context id is normalized here, so every entry in effectIds must already be in
     * normalized form or it will never match.
     */
    private boolean contextsContainAny(@Nullable Collection<BattleContext> contexts, Set<String> effectIds) {
        if (contexts == null || contexts.isEmpty() || effectIds.isEmpty()) {
            return false;
        }

        for (BattleContext context : contexts) {
            if (context == null) {
                continue;
            }
            String normalizedId = normalizeKey(context.getId());
            if (effectIds.contains(normalizedId)) {
                return true;
            }
        }
        return false;
    }
}
