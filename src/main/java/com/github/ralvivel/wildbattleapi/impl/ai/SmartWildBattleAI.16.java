package com.github.ralvivel.wildbattleapi.impl.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.ShowdownPokemon;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

public class SmartWildBattleAI implements BattleAI {
    private static volatile Object aiUtilityInstance;
    private static volatile Method aiUtilityTypeImmuneAbilitiesGetterMethod;
    private static volatile Method aiUtilityBoostFromMovesGetterMethod;
    private static volatile Map<String, String> cachedTypeImmuneAbilities;
    private static volatile Map<String, Map<Stat, Integer>> cachedBoostFromMoves;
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
            "strengthsap"
    );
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
    private static final Set<String> FIELD_SETUP_UTILITY_MOVES = Set.of(
            "tailwind",
            "trickroom",
            "auroraveil",
            "lightscreen",
            "reflect",
            "mudsport",
            "watersport"
    );
    private static final Set<String> WEATHER_SETUP_MOVE_IDS = Set.of(
            "sunnyday",
            "raindance",
            "sandstorm",
            "snowscape"
    );

    // Merges the built-in fallback table with the one exposed reflectively by the AI utility, cached once.
    private Map<String, String> getTypeImmuneAbilities() {
        // Read the volatile field once so the null check and the return see the same map. Two
        // threads racing here may both build the table, and whichever stores last wins; each
        // publishes a complete immutable copy.
        Map<String, String> localCache = cachedTypeImmuneAbilities;
        if (localCache != null) {
            return localCache;
        }

        // Fallback entries go in first, so any reflective entry with the same normalized key
        // overrides them.
        Map<String, String> merged = new HashMap<>(FALLBACK_TYPE_IMMUNE_ABILITIES);
        tryResolveAiUtilityMethod();
        Method getter = aiUtilityTypeImmuneAbilitiesGetterMethod;
        if (getter != null && aiUtilityInstance != null) {
            try {
                Object result = getter.invoke(aiUtilityInstance);
                if (result instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        // Entries whose key is not a String or whose value is not an ElementalType
                        // are skipped silently.
                        if (key instanceof String keyString && value instanceof ElementalType type) {
                            merged.put(normalizeKey(keyString), typeKey(type));
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // The copy is immutable so no caller can change the shared cache.
        localCache = Map.copyOf(merged);
        cachedTypeImmuneAbilities = localCache;
        return localCache;
    }

    // Merges the built-in setup boost table with the one exposed reflectively by the AI utility, cached once.
    private Map<String, Map<Stat, Integer>> getBoostFromMoves() {
        Map<String, Map<Stat, Integer>> localCache = cachedBoostFromMoves;
        if (localCache != null) {
            return localCache;
        }

        Map<String, Map<Stat, Integer>> merged = new HashMap<>(FALLBACK_SETUP_MOVE_BOOSTS);
        tryResolveAiUtilityMethod();
        Method getter = aiUtilityBoostFromMovesGetterMethod;
        if (getter != null && aiUtilityInstance != null) {
            try {
                Object result = getter.invoke(aiUtilityInstance);
                if (result instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        // Malformed outer entries are skipped one by one instead of aborting the
                        // whole merge.
                        if (!(entry.getKey() instanceof String keyString) || !(entry.getValue() instanceof Map<?, ?> rawBoostMap)) {
                            continue;
                        }
                        Map<Stat, Integer> boosts = new HashMap<>();
                        for (Map.Entry<?, ?> boostEntry : rawBoostMap.entrySet()) {
                            if (!(boostEntry.getKey() instanceof Stat stat) || !(boostEntry.getValue() instanceof Number number)) {
                                continue;
                            }
                            // Numbers are truncated with intValue, so a boost of 1.9 becomes 1.
                            boosts.put(stat, number.intValue());
                        }

                        // A move whose reflective boosts all fail the checks is not written, so
                        // any fallback entry for that move survives.
                        if (!boosts.isEmpty()) {
                            merged.put(normalizeKey(keyString), Map.copyOf(boosts));
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        localCache = Map.copyOf(merged);
        cachedBoostFromMoves = localCache;
        return localCache;
    }

    @Nullable
    private ElementalType resolveActiveTeraType(@Nullable Pokemon originalPokemon, @Nullable BattlePokemon battlePokemon) {
        // Applied tera from the aspect wins over the persistent-data flag. A stellar or blank tera
        // type yields the Pokemon's own types, so this still returns non-null, namely the first
        // own type.
        Pokemon livePokemon = getLiveBattlePokemon(originalPokemon, battlePokemon);
        List<ElementalType> appliedTeraTypes = getAppliedTeraTypes(livePokemon);
        if (!appliedTeraTypes.isEmpty()) {
            return appliedTeraTypes.getFirst();
        }
        List<ElementalType> persistentTeraTypes = getPersistentTeraTypes(livePokemon);
        if (!persistentTeraTypes.isEmpty()) {
            return persistentTeraTypes.getFirst();
        }
        return null;
    }

    private boolean hasActiveTeraType(@Nullable Pokemon originalPokemon, @Nullable BattlePokemon battlePokemon) {
        return resolveActiveTeraType(originalPokemon, battlePokemon) != null;
    }

    private List<ElementalType> getCurrentTypes(@Nullable Pokemon originalPokemon, @Nullable BattlePokemon battlePokemon) {
        Pokemon livePokemon = getLiveBattlePokemon(originalPokemon, battlePokemon);
        if (livePokemon == null) {
            return List.of();
        }

        // Type sources are tried in order: aspect tera, persistent tera, Showdown request, live
        // Pokemon, original Pokemon. The first non-empty one wins.
        List<ElementalType> appliedTeraTypes = getAppliedTeraTypes(livePokemon);
        if (!appliedTeraTypes.isEmpty()) {
            return appliedTeraTypes;
        }

        List<ElementalType> persistentTeraTypes = getPersistentTeraTypes(livePokemon);
        if (!persistentTeraTypes.isEmpty()) {
            return persistentTeraTypes;
        }

        List<ElementalType> requestTypes = getRequestSideTypes(battlePokemon);
        if (!requestTypes.isEmpty()) {
            return requestTypes;
        }

        List<ElementalType> liveTypes = readPokemonTypes(livePokemon);
        if (!liveTypes.isEmpty()) {
            return liveTypes;
        }

        // The original Pokemon is read only when it differs from the live one; otherwise its types
        // were already read just above.
        if (livePokemon != originalPokemon) {
            return readPokemonTypes(originalPokemon);
        }

        return List.of();
    }

    @Nullable
    private Pokemon getLiveBattlePokemon(@Nullable Pokemon originalPokemon, @Nullable BattlePokemon battlePokemon) {
        // Sources are preferred in this order: the entity's Pokemon, then the effected Pokemon,
        // then the original. Any exception falls through to the next source.
        if (battlePokemon == null) {
            return originalPokemon;
        }

        try {
            if (battlePokemon.getEntity() != null && battlePokemon.getEntity().getPokemon() != null) {
                return battlePokemon.getEntity().getPokemon();
            }
        } catch (Throwable ignored) {
        }

        try {
            return battlePokemon.getEffectedPokemon() != null ? battlePokemon.getEffectedPokemon() : originalPokemon;
        } catch (Throwable ignored) {
            return originalPokemon;
        }
    }

    private List<ElementalType> getAppliedTeraTypes(@Nullable Pokemon pokemon) {
        String teraAspect = findTeraAspect(pokemon);
        if (teraAspect == null) {
            return List.of();
        }

        // 5 is the length of "tera_", so "cobblemon:tera_fire" gives "fire". findTeraAspect has
        // already lowercased the aspect, and neither accepted prefix contains "tera_" before that
        // point.
        String teraType = teraAspect.substring(teraAspect.indexOf("tera_") + 5).trim();
        // Stellar or an empty suffix means the Pokemon keeps its own types.
        if (teraType.isBlank() || "stellar".equals(teraType)) {
            return readPokemonTypes(pokemon);
        }
        ElementalType elementalType = resolveElementalType(teraType);
        return elementalType != null ? List.of(elementalType) : List.of();
    }

    private List<ElementalType> getPersistentTeraTypes(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return List.of();
        }

        try {
            // The tera type is only used when the persistent flag is set and a tera type exists.
            if (!pokemon.getPersistentData().method_10577("is_tera") || pokemon.getTeraType() == null) {
                return List.of();
            }

            String teraType = pokemon.getTeraType().showdownId();
            // The id is normalized before the stellar comparison so case and punctuation do not
            // matter.
            if (teraType == null || teraType.isBlank() || "stellar".equals(normalizeKey(teraType))) {
                return readPokemonTypes(pokemon);
            }
            ElementalType elementalType = resolveElementalType(teraType);
            return elementalType != null ? List.of(elementalType) : List.of();
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    @Nullable
    private String findTeraAspect(@Nullable Pokemon pokemon) {
        if (pokemon == null || pokemon.getAspects() == null || pokemon.getAspects().isEmpty()) {
            return null;
        }

        for (String aspect : pokemon.getAspects()) {
            if (aspect == null) {
                continue;
            }

            // Matching ignores case and surrounding spaces. The normalized aspect, not the raw
            // one, is returned.
            String normalizedAspect = aspect.trim().toLowerCase(Locale.ROOT);
            if (normalizedAspect.startsWith("msd:tera_") || normalizedAspect.startsWith("cobblemon:tera_")) {
                return normalizedAspect;
            }
        }

        return null;
    }

    private List<ElementalType> readPokemonTypes(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return List.of();
        }

        List<ElementalType> types = new ArrayList<>();
        for (ElementalType type : pokemon.getTypes()) {
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    private List<ElementalType> getRequestSideTypes(@Nullable BattlePokemon battlePokemon) {
        if (battlePokemon == null
                || battlePokemon.getActor() == null
                || battlePokemon.getActor().getRequest() == null
                || battlePokemon.getActor().getRequest().getSide() == null
                || battlePokemon.getActor().getRequest().getSide().getPokemon() == null) {
            return List.of();
        }

        for (ShowdownPokemon showdownPokemon : battlePokemon.getActor().getRequest().getSide().getPokemon()) {
            // Entries are matched by UUID. The first match decides the result, even when it has no
            // types.
            if (showdownPokemon == null || !battlePokemon.getUuid().equals(showdownPokemon.getUuid())) {
                continue;
            }

            List<String> rawTypes = showdownPokemon.getTypes();
            // Current types are preferred; base types are used only when the current list is null
            // or empty.
            if (rawTypes == null || rawTypes.isEmpty()) {
                rawTypes = showdownPokemon.getBaseTypes();
            }

            if (rawTypes == null || rawTypes.isEmpty()) {
                return List.of();
            }

            List<ElementalType> resolvedTypes = new ArrayList<>();
            for (String rawType : rawTypes) {
                ElementalType elementalType = resolveElementalType(rawType);
                if (elementalType != null) {
                    resolvedTypes.add(elementalType);
                }
            }
            // Type names that do not resolve are dropped; if none resolve, the result is empty.
            return resolvedTypes.isEmpty() ? List.of() : List.copyOf(resolvedTypes);
        }

        return List.of();
    }

    @Nullable
    private ShowdownMoveset getRequestMoveset(@Nullable ActiveBattlePokemon activeBattlePokemon) {
        if (activeBattlePokemon == null
                || activeBattlePokemon.getActor() == null
                || activeBattlePokemon.getActor().getRequest() == null
                || activeBattlePokemon.getActor().getRequest().getActive() == null) {
            return null;
        }

        List<ActiveBattlePokemon> actorActivePokemon = activeBattlePokemon.getActor().getActivePokemon();
        List<ShowdownMoveset> activeMovesets = activeBattlePokemon.getActor().getRequest().getActive();
        if (actorActivePokemon == null || activeMovesets == null || activeMovesets.isEmpty()) {
            return null;
        }

        // Actor active slots and request movesets are matched by position. Null slots are skipped
        // but still advance the index, which keeps the two lists aligned.
        for (int index = 0; index < actorActivePokemon.size(); index++) {
            ActiveBattlePokemon actorActive = actorActivePokemon.get(index);
            if (actorActive == null) {
                continue;
            }

            // Identity is checked first, then UUID, since the same battler may be held by a
            // different ActiveBattlePokemon object.
            if (actorActive == activeBattlePokemon) {
                // A slot past the end of the moveset list yields null rather than an exception.
                return index < activeMovesets.size() ? activeMovesets.get(index) : null;
            }

            BattlePokemon actorBattlePokemon = actorActive.getBattlePokemon();
            BattlePokemon currentBattlePokemon = activeBattlePokemon.getBattlePokemon();
            if (actorBattlePokemon != null && currentBattlePokemon != null && actorBattlePokemon.getUuid().equals(currentBattlePokemon.getUuid())) {
                return index < activeMovesets.size() ? activeMovesets.get(index) : null;
            }
        }

        return null;
    }

    private boolean isRequestTrapped(@Nullable ActiveBattlePokemon activeBattlePokemon) {
        ShowdownMoveset moveset = getRequestMoveset(activeBattlePokemon);
        // A Pokemon is only treated as trapped when its request moveset is found.
        return moveset != null && moveset.getTrapped();
    }

    @Nullable
    private ElementalType resolveElementalType(@Nullable String rawType) {
        return rawType == null || rawType.isBlank() ? null : ElementalTypes.get(rawType.trim());
    }

    private String normalizeKey(String value) {
        // Strips everything except lowercase letters and digits, so "King's Shield" becomes
        // "kingsshield". Null or blank input gives "". The move id sets above are stored in this
        // form.
        return value == null || value.isBlank() ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private String typeKey(@Nullable ElementalType type) {
        if (type == null) {
            return "";
        }

        // The Showdown id is preferred, with the display name used only when it is missing or
        // blank.
        String showdown = type.getShowdownId();
        if (showdown != null && !showdown.isBlank()) {
            return normalizeKey(showdown);
        }

        return normalizeKey(type.getName());
    }

    /**
     * Produces a diagnostic string such as "[fire, flying]".
     */
    private String typeKeys(Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        if (pokemon == null) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder("[");
        boolean first = true;
        for (ElementalType type : getCurrentTypes(pokemon, battlePokemon)) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(typeKey(type));
            first = false;
        }
        builder.append(']');
        return builder.toString();
    }

    @Nullable
    private MoveTemplate resolveMoveTemplate(String moveId) {
        if (moveId == null || moveId.isBlank()) {
            return null;
        }

        MoveTemplate moveTemplate = Moves.getByName(moveId);
        if (moveTemplate != null) {
            return moveTemplate;
        }

        String normalized = normalizeKey(moveId);
        // When normalizing does not change the id, the second lookup would repeat the first, so it
        // is skipped.
        if (normalized.isBlank() || normalized.equals(moveId)) {
            return null;
        }

        return Moves.getByName(normalized);
    }

    /**
     * Builds a diagnostic line per move, for example
     * "Tackle{canUse=true,pp=35,must=false,normalized=tackle,template=yes,status=-}".
     */
    private String describeMovePool(List<InBattleMove> moves) {
        if (moves == null || moves.isEmpty()) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder("[");
        boolean first = true;
        for (InBattleMove move : moves) {
            if (!first) {
                builder.append(", ");
            }

            String rawId = move.getId();
            String normalized = normalizeKey(rawId);
            MoveTemplate template = resolveMoveTemplate(rawId);
            String status = resolveStatusMoveKey(normalized);
            builder.append(rawId)
                    .append("{canUse=").append(move.canBeUsed())
                    .append(",pp=").append(move.getPp())
                    .append(",must=").append(move.mustBeUsed())
                    .append(",normalized=").append(normalized)
                    .append(",template=").append(template != null ? "yes" : "no")
                    .append(",status=").append(status != null ? status : "-")
                    .append('}');
            first = false;
        }
        builder.append(']');
        return builder.toString();
    }

    // Drops or corrects the chosen target so it matches the move's legal target list.
    private MoveChoice enforceTargetLegality(
            ActiveBattlePokemon activeBattlePokemon,
            ShowdownMoveset moveset,
            MoveChoice choice,
            PokemonBattle battle,
            boolean strictLogging
    ) {
        InBattleMove selectedMove = null;
        // The move is matched by its exact raw id, not the normalized one.
        for (InBattleMove move : moveset.getMoves()) {
            if (choice.moveId().equals(move.getId())) {
                selectedMove = move;
                break;
            }
        }

        // Unknown moves and moves without a target kind are returned unchanged.
        if (selectedMove == null || selectedMove.getTarget() == null) {
            return choice;
        }

        List<Targetable> validTargets = null;
        try {
            Function1<Targetable, List<Targetable>> targetListProvider = selectedMove.getTarget().getTargetList();
            validTargets = targetListProvider != null ? targetListProvider.invoke(activeBattlePokemon) : null;
        } catch (Exception exception) {
            if (strictLogging) {
                WildBattleAPIMod.LOGGER.warn("[{}] strict-target-validate-error move={} battle={} actor={} reason={}",
                        "wild_battle_api",
                        choice.moveId(),
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid(),
                        exception.getClass().getSimpleName());
            }
            // If the target list cannot be built, the choice is kept as it was.
            return choice;
        }

        // A null or empty target list is treated as a move that takes no explicit target.
        boolean requiresExplicitTarget = validTargets != null && !validTargets.isEmpty();
        if (!requiresExplicitTarget) {
            if (choice.targetPnx() == null || choice.targetPnx().isBlank()) {
                return choice;
            }

            if (strictLogging) {
                WildBattleAPIMod.LOGGER.debug("[{}] strict-target-cleared move={} droppedTarget={} battle={} actor={}",
                        "wild_battle_api",
                        choice.moveId(),
                        choice.targetPnx(),
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid());
            }
            // A target given for a move that takes none is dropped, keeping the move and its
            // score.
            return new MoveChoice(choice.moveId(), null, choice.score());
        }

        String selectedTarget = choice.targetPnx();
        if (selectedTarget != null && !selectedTarget.isBlank()) {
            for (Targetable targetable : validTargets) {
                if (selectedTarget.equals(targetable.getPNX())) {
                    return choice;
                }
            }
        }

        // Otherwise the first listed target with a non-blank PNX replaces the chosen one. If no
        // such target exists, the choice is returned unchanged.
        for (Targetable targetable : validTargets) {
            String pnx = targetable.getPNX();
            if (pnx == null || pnx.isBlank()) {
                continue;
            }

            if (strictLogging) {
                WildBattleAPIMod.LOGGER.debug("[{}] strict-target-corrected move={} oldTarget={} newTarget={} battle={} actor={}",
                        "wild_battle_api",
                        choice.moveId(),
                        choice.targetPnx(),
                        pnx,
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid());
            }
            return new MoveChoice(choice.moveId(), pnx, choice.score());
        }

        return choice;
    }

    private List<ActiveBattlePokemon> inferLikelyTargets(ActiveBattlePokemon activeBattlePokemon, String moveId, MoveTemplate moveTemplate) {
        String normalizedMoveId = normalizeKey(moveId);
        // Only these recognized move kinds get inferred targets; any other move gets an empty
        // list.
        boolean supportsExplicitTarget = isDamagingMove(moveTemplate)
                || RECOVERY_UTILITY_MOVES.contains(normalizedMoveId)
                || resolveStatusMoveKey(normalizedMoveId) != null
                || isStatusCureUtilityMove(normalizedMoveId)
                || SUBSTITUTE_UTILITY_MOVES.contains(normalizedMoveId)
                || PROTECT_UTILITY_MOVES.contains(normalizedMoveId)
                || isRecognizedTacticalUtilityMove(normalizedMoveId)
                || isStatusPressureUtilityMove(normalizedMoveId)
                || isSetupUtilityMoveId(normalizedMoveId)
                || FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId)
                || WEATHER_SETUP_MOVE_IDS.contains(normalizedMoveId)
                || isPriorityTerrainUtilityMove(normalizedMoveId);
        if (!supportsExplicitTarget) {
            return List.of();
        }

        // Only opposing battlers that still have a BattlePokemon and are not gone are kept, in the
        // side's own order.
        return activeBattlePokemon.getSide().getOppositeSide().getActivePokemon().stream()
                .filter(target -> target.getBattlePokemon() != null)
                .filter(target -> !target.isGone())
                .toList();
    }

    @Nullable
    private Pokemon resolveSelectedTargetPokemon(ActiveBattlePokemon activeBattlePokemon, MoveChoice bestChoice, MoveTemplate moveTemplate) {
        // An explicit PNX is resolved against all active battlers first. Inference is used only
        // when there is no PNX or it matches no battler.
        String targetPnx = bestChoice.targetPnx();
        if (targetPnx != null && !targetPnx.isBlank()) {
            for (Targetable targetable : activeBattlePokemon.getAllActivePokemon()) {
                if (!targetPnx.equals(targetable.getPNX())) {
                    continue;
                }

                Pokemon targetPokemon = asPokemon(targetable);
                if (targetPokemon != null) {
                    return targetPokemon;
                }
            }
        }

        List<ActiveBattlePokemon> inferredTargets = inferLikelyTargets(activeBattlePokemon, bestChoice.moveId(), moveTemplate);
        if (inferredTargets.isEmpty()) {
            return null;
        }

        // With no explicit match, the first inferred opponent is assumed.
        BattlePokemon battlePokemon = inferredTargets.getFirst().getBattlePokemon();
        return battlePokemon != null ? battlePokemon.getEffectedPokemon() : null;
    }

    @Nullable
    private Pokemon asPokemon(Targetable target) {
        if (target instanceof ActiveBattlePokemon active && active.getBattlePokemon() != null) {
            return active.getBattlePokemon().getEffectedPokemon();
        }
        return null;
    }

    /**
     * A null targetPnx means no explicit target.
     */
    private record MoveChoice(String moveId, String targetPnx, double score) {
    }
}
