package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

/**
 * Move picker for wild battles: each usable move is scored against each possible target and the
 * highest total is sent. The instance is stateful because the fields below carry memory from one
 * choose call to the next.
 */
public class SmartWildBattleAI implements BattleAI {
    public enum StrategyProfile {
        DEFAULT,
        BOSS
    }

    /**
     * A null targetPnx means the response is sent without an explicit target.
     */
    private record MoveChoice(String moveId, String targetPnx, double score) {
    }

    /**
     * Collected only when a debug flag is on. baseScore here is the score with procBias taken out,
     * so the breakdown can show the secondary-effect part on its own.
     */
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
    }

    /**
     * Shared by all instances. In this class it is only used to break score ties.
     */
    private static final Random RANDOM = new Random();

    /**
     * Both spellings of each id are listed, so a membership check matches ids with or without the
     * underscore.
     */
    private static final Set<String> CHOICE_ITEM_IDS = Set.of(
        "choiceband",
        "choice_band",
        "choicescarf",
        "choice_scarf",
        "choicespecs",
        "choice_specs"
    );

    /**
     * Ids are lowercase with no separators.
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
     * All durations below are counted in battle turns.
     */
    private static final int LINGERING_TRAP_REQUEST_FALLBACK_TURNS = 5;
    private static final int TERRAIN_REAPPLY_COOLDOWN_TURNS = 5;
    private static final int SCREEN_DURATION_TURNS = 5;
    private static final int SCREEN_LIGHT_CLAY_DURATION_TURNS = 8;
    private static final int TAILWIND_DURATION_TURNS = 4;
    private static final int TRICK_ROOM_DURATION_TURNS = 5;
    private static final int WEATHER_DURATION_TURNS = 5;
    private static final int WEATHER_EXTENDER_DURATION_TURNS = 8;
    private static final int TERRAIN_DURATION_TURNS = 5;
    private static final int TERRAIN_EXTENDER_DURATION_TURNS = 8;
    private static final int FIELD_POWER_DAMPEN_DURATION_TURNS = 5;

    private final StrategyProfile profile;
    private final WildBattleAPIConfig.AISettings settings;
    private final boolean debugLogMoveScoring;
    private final boolean debugExplainTopChoices;
    private enum ImmuneReason {
        NONE,
        DAMAGE_IMMUNE,
        STATUS_IMMUNE
    }

    /**
     * Starts at full health (1.0). Every health packet delivered to this AI overwrites it,
     * whichever Pokémon the packet concerns.
     */
    private float lastKnownOpponentHpFraction = 1.0F;
    private String lastSelectedMoveKey = "";
    private int sameMoveStreak = 0;
    private String lastBattleIdKey = "";
    private String lastLingeringTrapTargetKey = "";
    /**
     * Integer.MIN_VALUE marks that no lingering-trap move has been recorded yet.
     */
    private int lastLingeringTrapTurn = Integer.MIN_VALUE;
    private String lastTerrainMoveKey = "";
    /**
     * Integer.MIN_VALUE marks that no terrain move has been recorded yet.
     */
    private int lastTerrainTurn = Integer.MIN_VALUE;

    public SmartWildBattleAI() {
        this(StrategyProfile.DEFAULT);
    }

    public SmartWildBattleAI(StrategyProfile profile) {
        this(profile, null);
    }

    public SmartWildBattleAI(StrategyProfile profile, @Nullable WildBattleAPIConfig.AISettings settings) {
        this(profile, settings, false);
    }

    public SmartWildBattleAI(StrategyProfile profile, @Nullable WildBattleAPIConfig.AISettings settings, boolean debugLogMoveScoring) {
        this(profile, settings, debugLogMoveScoring, false);
    }

    public SmartWildBattleAI(StrategyProfile profile, @Nullable WildBattleAPIConfig.AISettings settings, boolean debugLogMoveScoring, boolean debugExplainTopChoices) {
        // A null profile falls back to DEFAULT.
        this.profile = profile != null ? profile : StrategyProfile.DEFAULT;
        this.debugLogMoveScoring = debugLogMoveScoring;
        this.debugExplainTopChoices = debugExplainTopChoices;
        // settings is never null after this. Caller-supplied settings go through
        // copy().normalize(); otherwise the preset for the profile is used.
        if (settings != null) {
            this.settings = settings.copy().normalize();
        } else {
            this.settings = this.profile == StrategyProfile.BOSS
                ? WildBattleAPIConfig.AISettings.bossProfile()
                : WildBattleAPIConfig.AISettings.defaultProfile();
        }
    }

    @Override
    public ShowdownActionResponse choose(
        ActiveBattlePokemon activeBattlePokemon,
        PokemonBattle battle,
        BattleSide side,
        @Nullable ShowdownMoveset moveset,
        boolean forceSwitch
    ) {
        // Forced switches and fainted slots are not handled here, so the AI passes.
        if (forceSwitch || activeBattlePokemon.isGone()) {
            return PassActionResponse.INSTANCE;
        }

        BattlePokemon battlePokemon = activeBattlePokemon.getBattlePokemon();
        if (battlePokemon == null || moveset == null) {
            return PassActionResponse.INSTANCE;
        }
        // This runs before any remembered state is read, so memory from an earlier battle cannot
        // bias this turn.
        resetDecisionMemoryIfBattleChanged(battle);

        Pokemon attacker = battlePokemon.getEffectedPokemon();
        List<InBattleMove> allMoves = moveset.getMoves();
        // If no move is usable, the AI sends struggle without a target.
        List<InBattleMove> availableMoves = allMoves.stream().filter(InBattleMove::canBeUsed).toList();
        if (availableMoves.isEmpty()) {
            return new MoveActionResponse("struggle", null, null);
        }

        // bestChoice leaves out immune candidates in strict mode. bestFallbackChoice takes every
        // candidate, so it can stand in when all of them were immune.
        MoveChoice bestChoice = null;
        MoveChoice bestFallbackChoice = null;
        List<CandidateDebug> debugCandidates = (debugLogMoveScoring || debugExplainTopChoices) ? new ArrayList<>() : null;
        // Decided once per call, so every candidate this turn is judged under the same mode.
        boolean strictlyAvoidImmuneChoices = shouldStrictlyAvoidImmuneChoices();
        if (strictlyAvoidImmuneChoices) {
            WildBattleAPIMod.LOGGER.debug(
                "[{}] strict-mode-start profile={} mistakeChance={} battle={} actor={}",
                "wild_battle_api",
                profile,
                settings.immuneMoveMistakeChance,
                battle.getBattleId(),
                activeBattlePokemon.getActor().getUuid()
            );
            WildBattleAPIMod.LOGGER.debug(
                "[{}] strict-move-pool battle={} actor={} all={} available={} moves={}",
                "wild_battle_api",
                battle.getBattleId(),
                activeBattlePokemon.getActor().getUuid(),
                allMoves.size(),
                availableMoves.size(),
                describeMovePool(allMoves)
            );
        }

        for (InBattleMove move : availableMoves) {
            MoveTemplate moveTemplate = resolveMoveTemplate(move.getId());
            // A move with no template is never scored, not even as a fallback. If every move is
            // skipped this way, the result is struggle.
            if (moveTemplate == null) {
                if (strictlyAvoidImmuneChoices) {
                    WildBattleAPIMod.LOGGER.debug(
                        "[{}] strict-skip-unknown-template move={} normalized={} battle={} actor={}",
                        "wild_battle_api",
                        move.getId(),
                        normalizeKey(move.getId()),
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                }
                continue;
            }
            String normalizedMoveId = normalizeKey(move.getId());
            // Status-cure moves are dropped when the user has nothing to cure.
            if (isStatusCureUtilityMove(normalizedMoveId) && !canBenefitFromStatusCureMove(normalizedMoveId, attacker, battlePokemon)) {
                continue;
            }

            List<?> targets = null;
            // Moves that must be used skip the target list and go through target inference below.
            if (!move.mustBeUsed() && move.getTarget() != null) {
                Function1<Targetable, List<Targetable>> targetListProvider = move.getTarget().getTargetList();
                targets = targetListProvider.invoke(activeBattlePokemon);
            }

            // A null list means the targets are unknown and are inferred. An empty list, checked
            // further down, means the move has no target and is skipped.
            if (targets == null) {
                List<ActiveBattlePokemon> inferredTargets = inferLikelyTargets(activeBattlePokemon, move.getId(), moveTemplate);
                if (!inferredTargets.isEmpty()) {
                    if (strictlyAvoidImmuneChoices) {
                        WildBattleAPIMod.LOGGER.debug(
                            "[{}] strict-target-infer move={} inferredTargets={} battle={} actor={}",
                            "wild_battle_api",
                            move.getId(),
                            inferredTargets.size(),
                            battle.getBattleId(),
                            activeBattlePokemon.getActor().getUuid()
                        );
                    }
                    for (ActiveBattlePokemon inferredTarget : inferredTargets) {
                        BattlePokemon inferredBattlePokemon = inferredTarget.getBattlePokemon();
                        if (inferredBattlePokemon == null) {
                            continue;
                        }
                        Pokemon targetPokemon = inferredBattlePokemon.getEffectedPokemon();
                        ImmuneReason immuneReason = determineImmuneReason(move.getId(), moveTemplate, attacker, targetPokemon, inferredTarget, battle);
                        boolean hardImmune = isHardImmune(move.getId(), moveTemplate, attacker, targetPokemon, inferredBattlePokemon);
                        boolean immune = immuneReason != ImmuneReason.NONE || hardImmune;
                        double baseScore = scoreMoveChoice(move, move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, inferredBattlePokemon, battle, availableMoves, false, immuneReason);
                        double statusBias = statusOpeningBias(move, moveTemplate, attacker, battlePokemon, targetPokemon, inferredTarget, battle, availableMoves);
                        double repeatPenalty = repeatedMovePenalty(move, moveTemplate, attacker, battlePokemon, targetPokemon, inferredTarget, battle, availableMoves);
                        double procBias = explainDamagingSecondaryProcBias(move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, inferredBattlePokemon, battle, availableMoves);
                        double effectPenalty = lingeringEffectReusePenalty(move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, inferredTarget, battle, availableMoves);
                        // procBias is not added here because it is already part of baseScore; it
                        // is only split out for debugging.
                        double finalScore = baseScore + statusBias - repeatPenalty - effectPenalty;
                        // Each inferred target yields its own candidate, but the response carries
                        // no target, so the battle resolves the target itself.
                        MoveChoice candidate = new MoveChoice(move.getId(), null, finalScore);
                        if (debugCandidates != null) {
                            debugCandidates.add(new CandidateDebug(move.getId(), inferredTarget.getPNX(), finalScore, baseScore - procBias, statusBias, procBias, repeatPenalty, effectPenalty, immuneReason, hardImmune));
                        }
                        bestFallbackChoice = chooseBetter(bestFallbackChoice, candidate);
                        if (strictlyAvoidImmuneChoices && immune) {
                            if (strictlyAvoidImmuneChoices) {
                                WildBattleAPIMod.LOGGER.debug(
                                    "[{}] strict-reject-immune move={} target={} reason={} hardImmune={} battle={} actor={}",
                                    "wild_battle_api",
                                    move.getId(),
                                    inferredTarget.getPNX(),
                                    immuneReason,
                                    hardImmune,
                                    battle.getBattleId(),
                                    activeBattlePokemon.getActor().getUuid()
                                );
                            }
                            continue;
                        }
                        bestChoice = chooseBetter(bestChoice, candidate);
                    }
                    // Skips the null-target scoring below, so a move with inferred targets is
                    // never scored twice.
                    continue;
                }

                if (strictlyAvoidImmuneChoices && isDamagingMove(moveTemplate)) {
                    WildBattleAPIMod.LOGGER.debug(
                        "[{}] strict-no-target-data move={} battle={} actor={} (fallback scoring with null target)",
                        "wild_battle_api",
                        move.getId(),
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                }
                // This path uses only the base score. It gets no status bias, repeat penalty or
                // lingering-effect penalty, so repeated use is not discouraged here.
                ImmuneReason immuneReason = determineImmuneReason(move.getId(), moveTemplate, attacker, null);
                boolean hardImmune = isHardImmune(move.getId(), moveTemplate, attacker, null, null);
                boolean immune = immuneReason != ImmuneReason.NONE || hardImmune;
                double baseScore = scoreMoveChoice(move, move.getId(), moveTemplate, attacker, battlePokemon, null, null, battle, availableMoves, false, immuneReason);
                MoveChoice candidate = new MoveChoice(move.getId(), null, baseScore);
                if (debugCandidates != null) {
                    debugCandidates.add(new CandidateDebug(move.getId(), null, baseScore, baseScore, 0.0D, 0.0D, 0.0D, 0.0D, immuneReason, hardImmune));
                }
                bestFallbackChoice = chooseBetter(bestFallbackChoice, candidate);
                if (strictlyAvoidImmuneChoices && immune) {
                    continue;
                }
                bestChoice = chooseBetter(bestChoice, candidate);
                continue;
            }

            if (targets.isEmpty()) {
                continue;
            }

            for (Object targetObject : targets) {
                if (!(targetObject instanceof Targetable targetable) || !targetable.hasPokemon()) {
                    continue;
                }

                Pokemon targetPokemon = asPokemon(targetable);
                if (targetPokemon == null) {
                    continue;
                }

                // Targets that are not active Pokémon have no battle Pokémon, and the scoring
                // helpers receive null for them.
                ActiveBattlePokemon targetActive = targetable instanceof ActiveBattlePokemon active ? active : null;
                boolean alliedTarget = targetable.isAllied(activeBattlePokemon);
                String targetPnx = targetable.getPNX();
                BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
                ImmuneReason immuneReason = determineImmuneReason(move.getId(), moveTemplate, attacker, targetPokemon, targetActive, battle);
                boolean hardImmune = isHardImmune(move.getId(), moveTemplate, attacker, targetPokemon, targetBattlePokemon);
                boolean immune = immuneReason != ImmuneReason.NONE || hardImmune;

                double baseScore = scoreMoveChoice(move, move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, targetBattlePokemon, battle, availableMoves, alliedTarget, immuneReason);
                double statusBias = statusOpeningBias(move, moveTemplate, attacker, battlePokemon, targetPokemon, targetActive, battle, availableMoves);
                double repeatPenalty = repeatedMovePenalty(move, moveTemplate, attacker, battlePokemon, targetPokemon, targetActive, battle, availableMoves);
                double procBias = explainDamagingSecondaryProcBias(move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, targetBattlePokemon, battle, availableMoves);
                double effectPenalty = lingeringEffectReusePenalty(move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, targetActive, battle, availableMoves);
                double finalScore = baseScore + statusBias - repeatPenalty - effectPenalty;
                MoveChoice candidate = new MoveChoice(move.getId(), targetPnx, finalScore);
                if (debugCandidates != null) {
                    debugCandidates.add(new CandidateDebug(move.getId(), targetPnx, finalScore, baseScore - procBias, statusBias, procBias, repeatPenalty, effectPenalty, immuneReason, hardImmune));
                }
                bestFallbackChoice = chooseBetter(bestFallbackChoice, candidate);
                if (strictlyAvoidImmuneChoices && immune) {
                    if (strictlyAvoidImmuneChoices) {
                        ElementalType moveType = resolveMoveType(move.getId(), moveTemplate, attacker, battlePokemon, battle);
                        WildBattleAPIMod.LOGGER.debug(
                            "[{}] strict-reject-immune move={} type={} target={} targetTypes={} reason={} hardImmune={} battle={} actor={}",
                            "wild_battle_api",
                            move.getId(),
                            typeKey(moveType),
                            targetPnx,
                            typeKeys(targetPokemon, targetBattlePokemon),
                            immuneReason,
                            hardImmune,
                            battle.getBattleId(),
                            activeBattlePokemon.getActor().getUuid()
                        );
                    }
                    continue;
                }
                bestChoice = chooseBetter(bestChoice, candidate);
            }
        }

        // Used only when strict mode rejected every candidate. The immune move is then still
        // chosen rather than passing.
        if (bestChoice == null) {
            bestChoice = bestFallbackChoice;
        }

        if (bestChoice == null) {
            return new MoveActionResponse("struggle", null, null);
        }

        // May replace the move or target. Everything after this point, including logging and
        // memory, works on the adjusted choice.
        bestChoice = enforceTargetLegality(activeBattlePokemon, moveset, bestChoice, battle, strictlyAvoidImmuneChoices);

        if (strictlyAvoidImmuneChoices) {
            MoveTemplate chosenTemplate = resolveMoveTemplate(bestChoice.moveId());
            if (chosenTemplate != null) {
                Pokemon selectedTarget = resolveSelectedTargetPokemon(activeBattlePokemon, bestChoice, chosenTemplate);
                ElementalType chosenType = resolveMoveType(bestChoice.moveId(), chosenTemplate, attacker, battlePokemon, battle);
                // This check uses the target-only overload and no battle Pokémon, so it can
                // disagree with the check made during scoring. It only logs and never changes the
                // choice.
                ImmuneReason immuneReason = determineImmuneReason(bestChoice.moveId(), chosenTemplate, attacker, selectedTarget);
                boolean hardImmune = isHardImmune(bestChoice.moveId(), chosenTemplate, attacker, selectedTarget, null);
                if (selectedTarget != null) {
                    WildBattleAPIMod.LOGGER.debug(
                        "[{}] strict-selected move={} type={} target={} targetTypes={} immuneReason={} hardImmune={} battle={} actor={}",
                        "wild_battle_api",
                        bestChoice.moveId(),
                        typeKey(chosenType),
                        bestChoice.targetPnx(),
                        typeKeys(selectedTarget, null),
                        immuneReason,
                        hardImmune,
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                } else {
                    WildBattleAPIMod.LOGGER.debug(
                        "[{}] strict-selected move={} type={} target=null immuneReason={} hardImmune={} battle={} actor={}",
                        "wild_battle_api",
                        bestChoice.moveId(),
                        typeKey(chosenType),
                        immuneReason,
                        hardImmune,
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                }
                if (immuneReason != ImmuneReason.NONE || hardImmune) {
                    WildBattleAPIMod.LOGGER.warn(
                        "[{}] Strict mode selected fallback-immune move {} (target={}, battle={}, actor={})",
                        "wild_battle_api",
                        bestChoice.moveId(),
                        bestChoice.targetPnx(),
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                }
            }
        }

        if (debugCandidates != null && !debugCandidates.isEmpty()) {
            if (debugLogMoveScoring) {
                logDecisionBreakdown(battle, activeBattlePokemon, debugCandidates, bestChoice);
            }
            if (debugExplainTopChoices) {
                logExplainSummary(battle, activeBattlePokemon, debugCandidates, bestChoice);
            }
        }

        // Counts consecutive picks of the same normalized move. For picks A, A, B the streak goes
        // 1, 2, 1. A blank key always resets it to 1.
        String selectedKey = normalizeKey(bestChoice.moveId());
        if (!selectedKey.isBlank() && selectedKey.equals(lastSelectedMoveKey)) {
            sameMoveStreak++;
        } else {
            sameMoveStreak = 1;
        }
        lastSelectedMoveKey = selectedKey;
        // Memory is updated only after the final choice is known, so rejected candidates never
        // count as used.
        rememberRecentLingeringTrapSelection(selectedKey, battle, activeBattlePokemon, bestChoice);
        rememberTerrainSelection(selectedKey, battle);

        return new MoveActionResponse(bestChoice.moveId(), bestChoice.targetPnx(), null);
    }

    @Override
    public void onHealthChange(BattleHealthChangePacket packet) {
        // Values are stored as delivered, without checking their range.
        lastKnownOpponentHpFraction = packet.getNewHealth();
    }

    // Equal scores are broken by a coin flip.
    private MoveChoice chooseBetter(@Nullable MoveChoice currentBest, MoveChoice candidate) {
        if (currentBest == null) {
            return candidate;
        }
        // The higher score always wins. On a tie each new candidate flips a coin against the
        // current best, so with three equal scores the first and second are kept with chance 1/4
        // each and the third with 1/2.
        if (candidate.score() > currentBest.score()) {
            return candidate;
        }
        if (candidate.score() == currentBest.score() && RANDOM.nextBoolean()) {
            return candidate;
        }
        return currentBest;
    }

}
