package com.github.ralvivel.wildbattleapi.impl.ai;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Battle AI for wild Pokémon that scores each move as a base value plus bonuses for setup,
 * secondary effects and board utility, minus risk penalties.
 */
public class SmartWildBattleAI implements BattleAI {
	private static final Set<String> LINGERING_TRAP_MOVE_IDS = Set.of(
			"infestation", "whirlpool", "sandtomb", "wrap", "bind", "firespin",
			"clamp", "magmastorm", "snaptrap", "thundercage"
	);

	private static final Set<String> HAZARD_REMOVAL_MOVE_IDS = Set.of("defog", "rapidspin", "tidyup", "courtchange", "mortalspin");
	private static final Set<String> RECHARGE_MOVE_IDS = Set.of("blastburn", "eternabeam", "frenzyplant", "gigaimpact", "hydrocannon", "hyperbeam", "meteorassault", "prismaticlaser", "rockwrecker", "roaroftime");
	private static final Set<String> TWO_TURN_MOVE_IDS = Set.of(
			"bounce", "dig", "dive", "fly", "geomancy", "phantomforce", "razorwind", "shadowforce", "skullbash", "solarbeam", "solarblade"
	);
	private static final Set<String> FLINCH_MOVE_IDS = Set.of(
			"airslash", "astonish", "bite", "darkpulse", "extrasensory", "fakeout",
			"headbutt", "hyperfang", "icefang", "iciclecrash", "ironhead", "needlearm",
			"rockslide", "stomp", "twister", "waterfall", "zenheadbutt"
	);
	/**
	 * These drop the target's speed on every hit and are checked both in secondary-effect scoring
	 * and in board scoring.
	 */
	private static final Set<String> GUARANTEED_SPEED_DROP_DAMAGE_MOVES = Set.of(
			"bulldoze", "electroweb", "glaciate", "icywind", "lowsweep", "mudshot", "rocktomb"
	);

	private static final Set<String> ATTACK_DROP_DAMAGE_MOVES = Set.of("breakingswipe", "chillingwater", "lunge", "tropkick");
	private static final Set<String> SPECIAL_ATTACK_DROP_DAMAGE_MOVES = Set.of("mysticalfire", "skittersmack", "snarl", "spiritbreak", "strugglebug");
	private static final Set<String> SPECIAL_DEFENCE_DROP_DAMAGE_MOVES = Set.of("appleacid");

	private static final Set<String> PROC_SELF_BOOST_MOVE_IDS = Set.of(
			"ancientpower", "chargebeam", "fierydance", "metalclaw", "ominouswind", "silverwind"
	);

	private final WildBattleAPIConfig.AISettings settings;

	private enum ImmuneReason {
		NONE,
		DAMAGE_IMMUNE,
		STATUS_IMMUNE
	}

	/**
	 * Extra score for a damaging move that also raises the user's own stats. Returns 0 when setup
	 * moves are disabled, the move does not damage, no raise applies, or the hit already KOs.
	 */
	private double scoreDamagingSelfBoostMove(
			String normalizedMoveId,
			MoveTemplate moveTemplate,
			Pokemon attacker,
			@Nullable BattlePokemon attackerBattlePokemon,
			Pokemon target,
			@Nullable BattlePokemon targetBattlePokemon,
			@Nullable com.cobblemon.mod.common.api.battles.model.PokemonBattle battle,
			List<InBattleMove> availableMoves,
			double estimatedDamage
	) {
		if (!this.settings.enableSetupUtilityMoves || !isDamagingMove(moveTemplate)) {
			return 0.0;
		}
		if (normalizedMoveId == null || normalizedMoveId.isBlank() || estimatedDamage <= 0.0) {
			return 0.0;
		}
		Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizedMoveId);
		if (boosts == null || boosts.isEmpty()) {
			return 0.0;
		}
		if (!canStillBenefitFromSetupMove(normalizedMoveId, attackerBattlePokemon)) {
			return 0.0;
		}

		int selfAttackBoost = positiveBoostAmount(boosts, Stats.ATTACK);
		int selfSpecialAttackBoost = positiveBoostAmount(boosts, Stats.SPECIAL_ATTACK);
		int selfSpeedBoost = positiveBoostAmount(boosts, Stats.SPEED);
		// Only raises to attack, special attack or speed count, so a move that raises only other
		// stats scores nothing here.
		if (selfAttackBoost <= 0 && selfSpecialAttackBoost <= 0 && selfSpeedBoost <= 0) {
			return 0.0;
		}

		// The ratio is measured against the target's current HP, floored at 1 to avoid dividing by
		// zero. For example, 45 estimated damage into 60 HP gives 0.75, and any value of 1.0 or
		// more means this hit alone is expected to finish the target.
		double targetMaxHealth = Math.max(1.0, target.getCurrentHealth());
		double currentDamageRatio = estimatedDamage / targetMaxHealth;
		// If the hit already knocks the target out, the stat raise it grants adds nothing.
		if (currentDamageRatio >= 1.0) {
			return 0.0;
		}

		boolean hasLikelyKoNow = hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves);
		double bonus = projectedSetupPressureBonus(
				normalizedMoveId,
				attacker,
				attackerBattlePokemon,
				target,
				targetBattlePokemon,
				battle,
				availableMoves
		) * 0.35;

		if (currentDamageRatio <= 0.90) {
			bonus += this.settings.statusOpeningNoKoBonus * 0.10;
		}

		if (targetHpFraction(target) >= this.settings.statusOpeningHighHpThreshold) {
			bonus += this.settings.statusOpeningHighHpBonus * 0.15;
		}

		if (targetHpFraction(attacker) >= 0.55F) {
			bonus += 6.0;
		}

		if (selfSpeedBoost > 0) {
			double currentAttackerSpeed = getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED);
			double projectedAttackerSpeed = getBattleAdjustedStatWithProjectedBoosts(attacker, attackerBattlePokemon, Stats.SPEED, boosts);
			double targetSpeed = getBattleAdjustedStat(target, targetBattlePokemon, Stats.SPEED);
			// This is the largest speed bonus, given when the boost turns a tie or a slower
			// matchup into outspeeding. A move that raises speed without overtaking the target
			// still earns 8 if the attacker is strictly slower.
			if (currentAttackerSpeed <= targetSpeed && projectedAttackerSpeed > targetSpeed) {
				bonus += 12.0;
				if (hasMoveInAvailableSet(availableMoves, FLINCH_MOVE_IDS)) {
					bonus += 8.0;
				}
			} else if (currentAttackerSpeed < targetSpeed) {
				bonus += 8.0;
			}

			if (!hasLikelyKoNow) {
				bonus += 16.0;
				if (targetHpFraction(target) >= this.settings.statusOpeningHighHpThreshold && targetHpFraction(attacker) >= 0.60F) {
					bonus += 10.0;
				}
			}

			BattleSide ourSide = getSide(attackerBattlePokemon);
			BattleSide enemySide = ourSide != null ? ourSide.getOppositeSide() : null;
			if (enemySide != null && targetHpFraction(target) >= this.settings.statusOpeningHighHpThreshold) {
				int remainingEnemies = remainingPokemonCount(enemySide);
				if (remainingEnemies >= 2) {
					// For example, 2 remaining enemies add 10 and 4 remaining enemies add 18.
					bonus += 10.0 + ((remainingEnemies - 2) * 4.0);
				}
			}

			// Flinch moves pay off once the attacker moves first, or when the target is paralyzed.
			if (hasMoveInAvailableSet(availableMoves, FLINCH_MOVE_IDS)
					&& (projectedAttackerSpeed > targetSpeed || isParalyzed(target, targetBattlePokemon))) {
				bonus += 10.0;
			}
		}

		if ((selfAttackBoost > 0 || selfSpecialAttackBoost > 0)
				&& targetHpFraction(attacker) >= 0.70F
				&& targetHpFraction(target) >= 0.60F) {
			bonus += 8.0;
		}

		return bonus;
	}

	/**
	 * Extra score for a damaging move's side effects: stat drops, flinch, self-raise procs and
	 * status. Each term is scaled by its proc chance.
	 */
	private double scoreDamagingSecondaryEffectMove(
			String normalizedMoveId,
			MoveTemplate moveTemplate,
			Pokemon attacker,
			@Nullable BattlePokemon attackerBattlePokemon,
			Pokemon target,
			@Nullable BattlePokemon targetBattlePokemon,
			@Nullable com.cobblemon.mod.common.api.battles.model.PokemonBattle battle,
			List<InBattleMove> availableMoves,
			double estimatedDamage
	) {
		double secondaryEffectChance = highestSecondaryEffectChance(normalizedMoveId, moveTemplate);
		double attackerGrantedFlinchChance = additionalAttackerGrantedFlinchChance(normalizedMoveId, moveTemplate, attacker);
		// A fainted target, or a move with no secondary chance and no flinch from the attacker,
		// scores nothing.
		if ((secondaryEffectChance <= 0.0 && attackerGrantedFlinchChance <= 0.0) || target.getCurrentHealth() <= 0) {
			return 0.0;
		}

		double targetMaxHealth = Math.max(1.0, target.getCurrentHealth());
		double currentDamageRatio = estimatedDamage / targetMaxHealth;
		double bonus = 0.0;

		if (GUARANTEED_SPEED_DROP_DAMAGE_MOVES.contains(normalizedMoveId)) {
			double attackerSpeed = getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle);
			double targetSpeed = getEffectiveSpeedStat(target, targetBattlePokemon, battle);
			// Ties are included, so the speed drop is valued whenever the attacker is not already
			// strictly faster.
			if (attackerSpeed <= targetSpeed) {
				bonus += this.settings.statusOpeningParalysisSpeedBonus * 0.55 * secondaryEffectChance;
			}
		}

		if (ATTACK_DROP_DAMAGE_MOVES.contains(normalizedMoveId) && isLikelyPhysicalAttacker(target)) {
			bonus += 18.0 * secondaryEffectChance;
		}

		if (SPECIAL_ATTACK_DROP_DAMAGE_MOVES.contains(normalizedMoveId) && isLikelySpecialAttacker(target)) {
			bonus += 18.0 * secondaryEffectChance;
		}

		if (SPECIAL_DEFENCE_DROP_DAMAGE_MOVES.contains(normalizedMoveId)) {
			int targetSpecialDefenceStage = getCurrentBoostStage(targetBattlePokemon, Stats.SPECIAL_DEFENCE);
			// -6 is the lowest stage, so a further drop there has no effect.
			if (targetSpecialDefenceStage > -6) {
				int attackerSpecialMoveCount = countKnownDamagingMovesByCategory(attacker, DamageCategories.INSTANCE.getSPECIAL());
				bonus += 18.0 * secondaryEffectChance;
				// With two or more known special moves, both this bonus and the next apply, giving
				// 26 times the chance.
				if (isLikelySpecialAttacker(attacker) || attackerSpecialMoveCount >= 2) {
					bonus += 14.0 * secondaryEffectChance;
				}
				if (attackerSpecialMoveCount >= 2) {
					bonus += 12.0 * secondaryEffectChance;
				}
				if (targetHpFraction(target) >= this.settings.statusOpeningHighHpThreshold) {
					bonus += 10.0 * secondaryEffectChance;
				}
				if (!hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves)) {
					bonus += 12.0 * secondaryEffectChance;
				}
			}
		}

		if (FLINCH_MOVE_IDS.contains(normalizedMoveId)) {
			double attackerSpeed = getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle);
			double targetSpeed = getEffectiveSpeedStat(target, targetBattlePokemon, battle);
			// Flinch only matters when the attacker moves first, and only if this hit does not
			// already end the target.
			if (attackerSpeed > targetSpeed && currentDamageRatio < 1.0) {
				bonus += 30.0 * secondaryEffectChance;
			}
		}

		if (attackerGrantedFlinchChance > 0.0) {
			double attackerSpeed = getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle);
			double targetSpeed = getEffectiveSpeedStat(target, targetBattlePokemon, battle);
			if (attackerSpeed > targetSpeed && currentDamageRatio < 1.0) {
				double expectedHits = expectedMultiHitCount(normalizedMoveId, attacker);
				double flinchPressureBonus = 140.0 * attackerGrantedFlinchChance;
				if (expectedHits > 1.0) {
					// Extra hits add 28 plus 14 per hit beyond the first, so 3 expected hits add
					// 56. Damage is weighted by the flinch chance plus 0.18, capped at 0.85.
					flinchPressureBonus += 28.0 + ((expectedHits - 1.0) * 14.0);
					flinchPressureBonus += estimatedDamage * Math.min(0.85, attackerGrantedFlinchChance + 0.18);
					if (hasHeldItem(attacker, "loaded_dice")) {
						flinchPressureBonus += 24.0;
					}
					if (hasAbility(attacker, "stench")) {
						flinchPressureBonus += 18.0;
					}
				} else {
					flinchPressureBonus += estimatedDamage * attackerGrantedFlinchChance * 0.30;
				}
				if (targetHpFraction(target) >= this.settings.statusOpeningHighHpThreshold) {
					flinchPressureBonus += 14.0;
				}
				if (currentDamageRatio < 0.65) {
					flinchPressureBonus += 14.0;
				}
				bonus += flinchPressureBonus;
			}
		}

		if (PROC_SELF_BOOST_MOVE_IDS.contains(normalizedMoveId) && canStillBenefitFromSetupMove(normalizedMoveId, attackerBattlePokemon)) {
			bonus += projectedSetupPressureBonus(
					normalizedMoveId,
					attacker,
					attackerBattlePokemon,
					target,
					targetBattlePokemon,
					battle,
					availableMoves
			) * secondaryEffectChance * 0.22;
		}

		String procStatusKey = secondaryStatusKey(normalizedMoveId);
		if (procStatusKey != null
				&& canApplyDamagingSecondaryStatus(procStatusKey, target, targetBattlePokemon, battle)
				&& determineImmuneReason(normalizedMoveId, moveTemplate, attacker, target, null, battle) == ImmuneReason.NONE) {
			bonus += secondaryStatusValue(procStatusKey, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle) * secondaryEffectChance;
		}

		return bonus;
	}

	/**
	 * Extra score for damaging moves that remove hazards, trap the target, or drop its speed. The
	 * move set that matches first decides the result.
	 */
	private double scoreDamagingBoardUtilityMove(
			String normalizedMoveId,
			Pokemon attacker,
			@Nullable BattlePokemon attackerBattlePokemon,
			Pokemon target,
			@Nullable BattlePokemon targetBattlePokemon,
			@Nullable com.cobblemon.mod.common.api.battles.model.PokemonBattle battle,
			List<InBattleMove> availableMoves
	) {
		BattleSide ourSide = getSide(attackerBattlePokemon);
		BattleSide enemySide = ourSide != null ? ourSide.getOppositeSide() : null;
		// Board effects cannot be judged without both sides, so such moves get no bonus.
		if (ourSide == null || enemySide == null) {
			return 0.0;
		}

		if (HAZARD_REMOVAL_MOVE_IDS.contains(normalizedMoveId)) {
			if (!this.settings.enableHazardMoves) {
				return 0.0;
			}
			return scoreHazardRemovalMove(normalizedMoveId, ourSide, enemySide) * 0.85;
		}

		if (LINGERING_TRAP_MOVE_IDS.contains(normalizedMoveId)) {
			return scoreDamagingLingeringTrapMove(
					normalizedMoveId,
					attacker,
					attackerBattlePokemon,
					target,
					targetBattlePokemon,
					battle,
					enemySide,
					availableMoves
			);
		}

		if (target != null && GUARANTEED_SPEED_DROP_DAMAGE_MOVES.contains(normalizedMoveId)) {
			boolean hasLikelyKoNow = hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves);
			if (!hasLikelyKoNow) {
				return 10.0;
			}
		}

		return 0.0;
	}

	/**
	 * Extra score for a trapping move, which favours long fights against healthy targets and many
	 * remaining enemies.
	 */
	private double scoreDamagingLingeringTrapMove(
			String normalizedMoveId,
			Pokemon attacker,
			@Nullable BattlePokemon attackerBattlePokemon,
			Pokemon target,
			@Nullable BattlePokemon targetBattlePokemon,
			@Nullable com.cobblemon.mod.common.api.battles.model.PokemonBattle battle,
			BattleSide enemySide,
			List<InBattleMove> availableMoves
	) {
		if (targetBattlePokemon == null || isLingeringEffectAlreadyActive(normalizedMoveId, targetBattlePokemon)) {
			return 0.0;
		}

		double bonus = 14.0;
		boolean hasLikelyKoNow = hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves);
		if (!hasLikelyKoNow) {
			bonus += 34.0;
		}

		float targetHpFraction = targetHpFraction(target);
		if (targetHpFraction >= this.settings.statusOpeningHighHpThreshold) {
			bonus += 24.0;
		} else if (targetHpFraction <= this.settings.statusOpeningKoLowHpThreshold) {
			bonus -= 10.0;
		}

		if (targetHpFraction(attacker) >= 0.55F) {
			bonus += 10.0;
		} else if (targetHpFraction(attacker) <= 0.30F) {
			bonus -= 8.0;
		}

		int remainingEnemies = remainingPokemonCount(enemySide);
		if (remainingEnemies >= 2) {
			// For example, 2 remaining enemies add 14 and 3 add 19. With one or none left, only 4
			// is added.
			bonus += 14.0 + ((remainingEnemies - 2) * 5.0);
		} else {
			bonus += 4.0;
		}

		// Residual damage is capped at 40% of current HP or 25% of max HP, whichever is lower. For
		// example, at 80 of 200 HP this gives min(32, 50) = 32, which is then weighted by at least
		// 0.25.
		double projectedResidualDamage = Math.min(target.getCurrentHealth() * 0.40, target.getMaxHealth() * 0.25);
		bonus += projectedResidualDamage * Math.max(0.25, this.settings.estimatedDamageWeight);
		// The low-HP deductions above are not allowed to push the score below zero.
		return Math.max(0.0, bonus);
	}

	/**
	 * Sum of penalties for recoil, recharge, charging turns, self-KO and the target's held items.
	 * The value returned is always zero or more.
	 */
	private double scoreRiskPenalty(
			String normalizedMoveId,
			MoveTemplate moveTemplate,
			Pokemon attacker,
			@Nullable BattlePokemon attackerBattlePokemon,
			Pokemon target,
			@Nullable BattlePokemon targetBattlePokemon,
			@Nullable com.cobblemon.mod.common.api.battles.model.PokemonBattle battle,
			List<InBattleMove> availableMoves,
			double estimatedDamage
	) {
		double penalty = 0.0;
		float attackerHpFraction = targetHpFraction(attacker);
		boolean hasLikelyKo = isLikelyKO(estimatedDamage, target);
		boolean hasAnotherLikelyKoOption = hasAlternativeLikelyKoDamageOption(
				normalizedMoveId,
				attacker,
				attackerBattlePokemon,
				target,
				targetBattlePokemon,
				battle,
				availableMoves
		);

		if (HIGH_RECOIL_MOVE_IDS.contains(normalizedMoveId)) {
			// The penalty grows with missing HP. For example, at 25% HP it is 0.75 * 36 = 27.
			penalty += (1.0 - attackerHpFraction) * 36.0;
			if (!hasLikelyKo) {
				penalty += 12.0;
			}
		}

		// A recharge turn is only worth paying for when it secures the KO. The penalty rises
		// further when another move could take the KO instead.
		if (RECHARGE_MOVE_IDS.contains(normalizedMoveId) && !hasLikelyKo) {
			penalty += 58.0;
			if (hasAnotherLikelyKoOption) {
				penalty += 28.0;
			}
		}

		if (TWO_TURN_MOVE_IDS.contains(normalizedMoveId) && !isTwoTurnBypassed(normalizedMoveId, battle)) {
			penalty += 32.0;
			// Ties count here, because the target then gets to act during the charging turn.
			if (getEffectiveSpeedStat(target, targetBattlePokemon, battle) >= getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
				penalty += 12.0;
			}
		}

		if (("explosion".equals(normalizedMoveId) || "selfdestruct".equals(normalizedMoveId) || "finalgambit".equals(normalizedMoveId))
				&& (attackerHpFraction >= 0.30F || hasAnotherLikelyKoOption)) {
			penalty += 70.0;
		}

		// The 0.999 threshold allows for float rounding at full HP. Multi-hit moves are excluded
		// because only one hit is stopped by the sash.
		if (hasHeldItem(target, "focus_sash")
				&& targetHpFraction(target) >= 0.999F
				&& !MULTI_HIT_MOVE_IDS.contains(normalizedMoveId)
				&& estimatedDamage >= target.getCurrentHealth()) {
			penalty += 90.0;
		}

		ElementalType moveType = resolveMoveType(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, battle);
		double effectiveness = getEffectiveness(normalizedMoveId, moveType, target, targetBattlePokemon);
		// Scored only when the super-effective hit fails to KO and so triggers the item.
		if (hasHeldItem(target, "weakness_policy") && effectiveness > 1.0 && !hasLikelyKo) {
			penalty += 42.0;
		}

		if (hasHeldItem(target, "rocky_helmet") && likelyMakesContact(normalizedMoveId, moveTemplate)) {
			penalty += attackerHpFraction <= 0.40F ? 24.0 : 10.0;
		}

		if (hasHeldItem(attacker, "life_orb") && attackerHpFraction <= 0.30F && !hasLikelyKo) {
			penalty += 12.0;
		}

		return penalty;
	}

	/**
	 * Damage multiplier that the category's attacking stat would gain from the setup raises.
	 */
	private double projectedSetupDamageMultiplier(
			MoveTemplate moveTemplate,
			@Nullable BattlePokemon attackerBattlePokemon,
			Map<Stat, Integer> setupBoosts
	) {
		// Moves that are neither physical nor special, such as status moves, return 1.0.
		if (moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL()) {
			return projectedStageRatio(attackerBattlePokemon, Stats.ATTACK, positiveBoostAmount(setupBoosts, Stats.ATTACK));
		}
		if (moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getSPECIAL()) {
			return projectedStageRatio(attackerBattlePokemon, Stats.SPECIAL_ATTACK, positiveBoostAmount(setupBoosts, Stats.SPECIAL_ATTACK));
		}
		return 1.0;
	}

	private int positiveBoostAmount(Map<Stat, Integer> boosts, Stat stat) {
		if (boosts == null || boosts.isEmpty() || stat == null) {
			return 0;
		}
		Integer amount = boosts.get(stat);
		// Negative entries, such as a move's own stat drops, count as zero, so only raises are
		// scored.
		return amount == null ? 0 : Math.max(0, amount);
	}

	private double projectedStageRatio(@Nullable BattlePokemon battlePokemon, Stat stat, int addedStages) {
		// Adding no stages leaves the stat unchanged.
		if (addedStages <= 0) {
			return 1.0;
		}
		int currentStage = getCurrentBoostStage(battlePokemon, stat);
		int projectedStage = clampBoostStage(currentStage + addedStages);
		// Returns how much the attacking stat grows relative to its present stage, not the
		// absolute multiplier. The 0.01 floor guards the division.
		return boostMultiplier(projectedStage) / Math.max(0.01, boostMultiplier(currentStage));
	}

}
