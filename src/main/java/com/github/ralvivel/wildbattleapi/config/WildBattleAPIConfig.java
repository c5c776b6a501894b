/*
 * Holds the tuning for a wild-battle move-choice AI: feature and debug switches, three preset ids,
 * and two AISettings profiles, one for ordinary wild battles and one for bosses. normalize is the
 * repair step that the other code leans on. It replaces missing profiles, clamps every numeric
 * weight into its allowed range, and then works the preset ids back out from the profile contents.
 * When no preset matches a profile, it falls back to the stored id, then to the legacy
 * selectedPreset, and finally to the custom id. AISettings carries the weights, a boss variant, a
 * full copy and a field-by-field comparison with a small tolerance.
 */
package com.github.ralvivel.wildbattleapi.config;

/**
 * Every field is public and mutable, so code outside the class can write any value, including
 * nulls or out-of-range numbers. Calling normalize afterwards restores the clamps and recomputes
 * the preset ids.
 */
public final class WildBattleAPIConfig {
    public boolean enableDefaultSmartWildAI = true;
    public boolean enableBattleTowerBossOverride = true;
    public boolean enableOutbreakBossOverride = true;
    public boolean debugLogMoveScoring = false;
    public boolean debugExplainTopChoices = false;

    /**
     * These two ids start as HARD's id, but normalize overwrites each one with the id of any
     * preset that matches its profile. A stored value only survives when no preset matches.
     */
    public String selectedWildPreset = WildBattleAIPreset.HARD.id();
    public String selectedBossPreset = WildBattleAIPreset.HARD.id();
    /**
     * normalize reads this single id as a fallback for the two ids above when they name no known
     * preset. Then it overwrites it with the whole-config match, or with CUSTOM_PRESET_ID when
     * nothing matches.
     */
    public String selectedPreset = WildBattleAIPreset.HARD.id();

    /**
     * This is the last-resort id that normalizePresetId returns when neither the stored id nor the
     * fallback resolves to a preset.
     */
    public static final String CUSTOM_PRESET_ID = "custom";

    /**
     * Both initial profiles come from factory methods that already call normalize, so a freshly
     * built config starts with clamped values.
     */
    public AISettings defaultProfile = AISettings.defaultProfile();
    public AISettings bossProfile = AISettings.bossProfile();

    public static WildBattleAPIConfig defaultConfig() {
        WildBattleAPIConfig config = new WildBattleAPIConfig();
        // HARD.applyTo writes its settings over the field defaults. The normalize call that
        // follows then clamps those values and re-derives all three ids from what was written.
        WildBattleAIPreset.HARD.applyTo(config);
        return config.normalize();
    }

    /**
     * normalize mutates this instance and returns it, so it can be chained as defaultConfig does.
     * A second call changes nothing, because the clamps and the id inference give the same result
     * on already-normalized data.
     */
    public WildBattleAPIConfig normalize() {
        // A null profile is replaced with a fresh factory profile rather than rejected, so both
        // profiles are non-null from here on and the normalize calls below cannot dereference
        // null.
        if (defaultProfile == null) {
            defaultProfile = AISettings.defaultProfile();
        }
        if (bossProfile == null) {
            bossProfile = AISettings.bossProfile();
        }

        // Clamping must come before the preset matching below, so that presets are compared
        // against the values the AI will actually use. For example, a negative stabBonus counts as
        // 0.0 when matching.
        defaultProfile.normalize();
        bossProfile.normalize();

        // A non-null result from these matches decides the stored id, whatever was saved before.
        WildBattleAIPreset inferredWildPreset = WildBattleAIPreset.matchDefaultProfile(defaultProfile);
        WildBattleAIPreset inferredBossPreset = WildBattleAIPreset.matchBossProfile(bossProfile);
        // The old single selectedPreset is turned into a usable fallback here. If it names no
        // preset, fromId is tried on the custom id, and if that also fails the result is
        // CUSTOM_PRESET_ID.
        String legacyPresetId = normalizePresetId(selectedPreset, CUSTOM_PRESET_ID);

        // Worked case: the wild profile matches no preset, selectedWildPreset holds an id that
        // fromId does not recognise, and selectedPreset holds HARD's id. The wild id then becomes
        // HARD's id through the legacy fallback.
        selectedWildPreset = inferredWildPreset != null
                ? inferredWildPreset.id()
                : normalizePresetId(selectedWildPreset, legacyPresetId);
        selectedBossPreset = inferredBossPreset != null
                ? inferredBossPreset.id()
                : normalizePresetId(selectedBossPreset, legacyPresetId);

        // The whole-config match runs last, after both profiles are clamped and both per-profile
        // ids have been rewritten, so it sees the final state of this object.
        WildBattleAIPreset inferredPreset = WildBattleAIPreset.match(this);
        selectedPreset = inferredPreset != null ? inferredPreset.id() : CUSTOM_PRESET_ID;
        return this;
    }

    /**
     * These return the live profile objects, not copies, so changes made through them alter this
     * config directly. normalize should be called again after such changes.
     */
    public AISettings getDefaultProfile() {
        return defaultProfile;
    }

    public AISettings getBossProfile() {
        return bossProfile;
    }

    public String getSelectedPreset() {
        return selectedPreset;
    }

    public String getSelectedWildPreset() {
        return selectedWildPreset;
    }

    public String getSelectedBossPreset() {
        return selectedBossPreset;
    }

    public boolean isDebugExplainTopChoices() {
        return debugExplainTopChoices;
    }

    /**
     * The id is resolved in a fixed order: first the given id, then the fallback id, then
     * CUSTOM_PRESET_ID. Any id that is returned was produced by a recognised preset's id(), except
     * in the final case, so unknown or differently written ids are replaced by a preset's own id.
     */
    private static String normalizePresetId(String presetId, String fallbackId) {
        WildBattleAIPreset preset = WildBattleAIPreset.fromId(presetId);
        if (preset != null) {
            return preset.id();
        }

        WildBattleAIPreset fallbackPreset = WildBattleAIPreset.fromId(fallbackId);
        if (fallbackPreset != null) {
            return fallbackPreset.id();
        }

        return CUSTOM_PRESET_ID;
    }

    /**
     * One complete set of scoring weights and move-category switches. It holds 48 numeric fields
     * and 9 boolean switches, and copy and isEquivalentTo each touch every one of them. A new
     * field must be added to copy, normalize and isEquivalentTo, or copies will lose it and
     * comparisons will ignore it.
     */
    public static final class AISettings {
        /**
         * Numbers named bonus or penalty are clamped to zero or above by normalize, so a penalty
         * is stored as a non-negative size, never as a negative score.
         */
        public double alliedTargetPenalty = 70.0;
        public double statusNoStatusBonus = 28.0;
        public double statusAlreadyStatusPenalty = 24.0;
        public double statusLowHpPenalty = 16.0;

        public double basePowerHighBonus = 58.0;
        public double basePowerMediumBonus = 48.0;
        public double basePowerLowBonus = 36.0;
        public double basePowerVeryLowBonus = 22.0;

        public double stabBonus = 18.0;

        public double quadEffectiveBonus = 85.0;
        public double superEffectiveBonus = 42.0;
        public double resistedPenalty = 30.0;
        public double weakResistedPenalty = 12.0;
        public double immunePenalty = 1000.0;
        /**
         * normalize clamps this value to the range 0.0 to 1.0, so it can be used as a probability.
         */
        public double immuneMoveMistakeChance = 0.08;

        public double offensiveStatMatchBonus = 14.0;
        public double offensiveStatMismatchPenalty = 8.0;

        public double priorityBaseBonus = 5.0;
        public double priorityPerStageBonus = 2.0;

        /**
         * normalize limits this factor to the range 0.0 to 2.0, and estimatedDamageWeight to 0.0
         * to 10.0.
         */
        public double accuracyPenaltyFactor = 0.15;
        public double lastPpPenalty = 8.0;

        public double estimatedDamageWeight = 0.24;
        public double likelyKoBonus = 34.0;
        public double lowTargetHpBonus = 12.0;

        public double statusOpeningSingleDamageBonus = 46.0;
        public double statusOpeningNoKoBonus = 64.0;
        public double statusOpeningKoLowHpPenalty = 42.0;
        /**
         * The threshold fields in this group and the next are clamped to the range 0.0 to 1.0,
         * which fits their comparison against a share of HP. For example, 0.45 marks 45 percent.
         */
        public double statusOpeningKoLowHpThreshold = 0.45;
        public double statusOpeningHighHpBonus = 24.0;
        public double statusOpeningHighHpThreshold = 0.60;
        public double statusOpeningParalysisSpeedBonus = 35.0;
        public double statusOpeningRepeatBaseBonus = 40.0;
        public double statusOpeningRepeatPerStreakBonus = 8.0;
        public double statusOpeningProfileBonus = 0.0;

        public double repeatedDamagePenaltyNoControl = 6.0;
        public double repeatedDamagePenaltyLowHpThreshold = 0.35;
        public double repeatedDamagePenaltyLowHpValue = 8.0;
        public double repeatedDamagePenaltyBase = 24.0;
        public double repeatedDamagePenaltyPerStreak = 14.0;
        public double repeatedDamagePenaltyProfileBonus = 0.0;
        /**
         * Both KO relief values are clamped to the range 0.0 to 1.0 by normalize. The defaults are
         * 0.55 and 0.45, and the boss profile sets the multiplier to 0.40.
         */
        public double repeatedDamagePenaltyKoReliefThreshold = 0.55;
        public double repeatedDamagePenaltyKoReliefMultiplier = 0.45;
        public double repeatedStatusPenaltyBase = 6.0;
        public double repeatedStatusPenaltyPerStreak = 3.0;

        /**
         * This value is only clamped to zero or above; no upper limit is applied.
         */
        public double jitterRange = 4.0;

        /**
         * normalize limits stabMultiplier to the range 0.0 to 5.0. It keeps minAtkDefRatio between
         * 0.01 and 10.0, and maxAtkDefRatio between minAtkDefRatio and 50.0.
         */
        public double stabMultiplier = 1.5;
        public double minAtkDefRatio = 0.25;
        public double maxAtkDefRatio = 4.0;

        /**
         * These switches are copied and compared, but normalize leaves them unchanged.
         */
        public boolean enableSetupUtilityMoves = true;
        public boolean enableFieldSetupMoves = true;
        public boolean enableHazardMoves = true;
        public boolean enableWeatherMoves = true;
        public boolean enableTerrainMoves = true;
        public boolean enableRecoveryMoves = true;
        public boolean enableProtectMoves = true;
        public boolean enableTacticalControlMoves = true;
        public boolean enableStatusPressureMoves = true;

        public static AISettings defaultProfile() {
            return new AISettings().normalize();
        }

        /**
         * The boss profile starts from the field defaults and overrides 18 numeric fields, so the
         * other 30 numbers and all switches stay equal to the default profile. For example,
         * jitterRange drops from 4.0 to 2.5 and lastPpPenalty from 8.0 to 5.0.
         */
        public static AISettings bossProfile() {
            AISettings s = new AISettings();
            s.statusNoStatusBonus = 36.0;
            s.stabBonus = 24.0;
            s.lastPpPenalty = 5.0;
            s.accuracyPenaltyFactor = 0.10;
            s.likelyKoBonus = 40.0;
            s.jitterRange = 2.5;

            s.statusOpeningSingleDamageBonus = 50.0;
            s.statusOpeningNoKoBonus = 70.0;
            s.statusOpeningParalysisSpeedBonus = 38.0;
            s.statusOpeningRepeatBaseBonus = 44.0;
            s.statusOpeningRepeatPerStreakBonus = 9.0;
            s.statusOpeningProfileBonus = 10.0;
            s.repeatedDamagePenaltyBase = 26.0;
            s.repeatedDamagePenaltyPerStreak = 15.0;
            s.repeatedDamagePenaltyProfileBonus = 10.0;
            s.repeatedDamagePenaltyKoReliefMultiplier = 0.40;
            s.repeatedStatusPenaltyBase = 7.0;
            s.repeatedStatusPenaltyPerStreak = 3.5;
            return s.normalize();
        }

        /**
         * The copy is built field by field into a new instance, so later edits to either object do
         * not reach the other.
         */
        public AISettings copy() {
            AISettings copy = new AISettings();
            copy.alliedTargetPenalty = this.alliedTargetPenalty;
            copy.statusNoStatusBonus = this.statusNoStatusBonus;
            copy.statusAlreadyStatusPenalty = this.statusAlreadyStatusPenalty;
            copy.statusLowHpPenalty = this.statusLowHpPenalty;
            copy.basePowerHighBonus = this.basePowerHighBonus;
            copy.basePowerMediumBonus = this.basePowerMediumBonus;
            copy.basePowerLowBonus = this.basePowerLowBonus;
            copy.basePowerVeryLowBonus = this.basePowerVeryLowBonus;
            copy.stabBonus = this.stabBonus;
            copy.quadEffectiveBonus = this.quadEffectiveBonus;
            copy.superEffectiveBonus = this.superEffectiveBonus;
            copy.resistedPenalty = this.resistedPenalty;
            copy.weakResistedPenalty = this.weakResistedPenalty;
            copy.immunePenalty = this.immunePenalty;
            copy.immuneMoveMistakeChance = this.immuneMoveMistakeChance;
            copy.offensiveStatMatchBonus = this.offensiveStatMatchBonus;
            copy.offensiveStatMismatchPenalty = this.offensiveStatMismatchPenalty;
            copy.priorityBaseBonus = this.priorityBaseBonus;
            copy.priorityPerStageBonus = this.priorityPerStageBonus;
            copy.accuracyPenaltyFactor = this.accuracyPenaltyFactor;
            copy.lastPpPenalty = this.lastPpPenalty;
            copy.estimatedDamageWeight = this.estimatedDamageWeight;
            copy.likelyKoBonus = this.likelyKoBonus;
            copy.lowTargetHpBonus = this.lowTargetHpBonus;
            copy.statusOpeningSingleDamageBonus = this.statusOpeningSingleDamageBonus;
            copy.statusOpeningNoKoBonus = this.statusOpeningNoKoBonus;
            copy.statusOpeningKoLowHpPenalty = this.statusOpeningKoLowHpPenalty;
            copy.statusOpeningKoLowHpThreshold = this.statusOpeningKoLowHpThreshold;
            copy.statusOpeningHighHpBonus = this.statusOpeningHighHpBonus;
            copy.statusOpeningHighHpThreshold = this.statusOpeningHighHpThreshold;
            copy.statusOpeningParalysisSpeedBonus = this.statusOpeningParalysisSpeedBonus;
            copy.statusOpeningRepeatBaseBonus = this.statusOpeningRepeatBaseBonus;
            copy.statusOpeningRepeatPerStreakBonus = this.statusOpeningRepeatPerStreakBonus;
            copy.statusOpeningProfileBonus = this.statusOpeningProfileBonus;
            copy.repeatedDamagePenaltyNoControl = this.repeatedDamagePenaltyNoControl;
            copy.repeatedDamagePenaltyLowHpThreshold = this.repeatedDamagePenaltyLowHpThreshold;
            copy.repeatedDamagePenaltyLowHpValue = this.repeatedDamagePenaltyLowHpValue;
            copy.repeatedDamagePenaltyBase = this.repeatedDamagePenaltyBase;
            copy.repeatedDamagePenaltyPerStreak = this.repeatedDamagePenaltyPerStreak;
            copy.repeatedDamagePenaltyProfileBonus = this.repeatedDamagePenaltyProfileBonus;
            copy.repeatedDamagePenaltyKoReliefThreshold = this.repeatedDamagePenaltyKoReliefThreshold;
            copy.repeatedDamagePenaltyKoReliefMultiplier = this.repeatedDamagePenaltyKoReliefMultiplier;
            copy.repeatedStatusPenaltyBase = this.repeatedStatusPenaltyBase;
            copy.repeatedStatusPenaltyPerStreak = this.repeatedStatusPenaltyPerStreak;
            copy.jitterRange = this.jitterRange;
            copy.stabMultiplier = this.stabMultiplier;
            copy.minAtkDefRatio = this.minAtkDefRatio;
            copy.maxAtkDefRatio = this.maxAtkDefRatio;
            copy.enableSetupUtilityMoves = this.enableSetupUtilityMoves;
            copy.enableFieldSetupMoves = this.enableFieldSetupMoves;
            copy.enableHazardMoves = this.enableHazardMoves;
            copy.enableWeatherMoves = this.enableWeatherMoves;
            copy.enableTerrainMoves = this.enableTerrainMoves;
            copy.enableRecoveryMoves = this.enableRecoveryMoves;
            copy.enableProtectMoves = this.enableProtectMoves;
            copy.enableTacticalControlMoves = this.enableTacticalControlMoves;
            copy.enableStatusPressureMoves = this.enableStatusPressureMoves;
            // Because the copy is normalized, copying an unclamped source does not give an exact
            // duplicate. For example, a source stabBonus of -3.0 becomes 0.0 in the copy, so the
            // two are no longer isEquivalentTo each other.
            return copy.normalize();
        }

        /**
         * normalize rewrites each numeric field in place and returns this for chaining. Running it
         * twice gives the same values as running it once.
         */
        public AISettings normalize() {
            this.alliedTargetPenalty = clampNonNegative(this.alliedTargetPenalty);
            this.statusNoStatusBonus = clampNonNegative(this.statusNoStatusBonus);
            this.statusAlreadyStatusPenalty = clampNonNegative(this.statusAlreadyStatusPenalty);
            this.statusLowHpPenalty = clampNonNegative(this.statusLowHpPenalty);
            this.basePowerHighBonus = clampNonNegative(this.basePowerHighBonus);
            this.basePowerMediumBonus = clampNonNegative(this.basePowerMediumBonus);
            this.basePowerLowBonus = clampNonNegative(this.basePowerLowBonus);
            this.basePowerVeryLowBonus = clampNonNegative(this.basePowerVeryLowBonus);
            this.stabBonus = clampNonNegative(this.stabBonus);
            this.quadEffectiveBonus = clampNonNegative(this.quadEffectiveBonus);
            this.superEffectiveBonus = clampNonNegative(this.superEffectiveBonus);
            this.resistedPenalty = clampNonNegative(this.resistedPenalty);
            this.weakResistedPenalty = clampNonNegative(this.weakResistedPenalty);
            this.immunePenalty = clampNonNegative(this.immunePenalty);
            // These ranged fields use clampRange, while plain weights use clampNonNegative, which
            // has no upper limit.
            this.immuneMoveMistakeChance = clampRange(this.immuneMoveMistakeChance, 0.0, 1.0);
            this.offensiveStatMatchBonus = clampNonNegative(this.offensiveStatMatchBonus);
            this.offensiveStatMismatchPenalty = clampNonNegative(this.offensiveStatMismatchPenalty);
            this.priorityBaseBonus = clampNonNegative(this.priorityBaseBonus);
            this.priorityPerStageBonus = clampNonNegative(this.priorityPerStageBonus);
            this.accuracyPenaltyFactor = clampRange(this.accuracyPenaltyFactor, 0.0, 2.0);
            this.lastPpPenalty = clampNonNegative(this.lastPpPenalty);
            this.estimatedDamageWeight = clampRange(this.estimatedDamageWeight, 0.0, 10.0);
            this.likelyKoBonus = clampNonNegative(this.likelyKoBonus);
            this.lowTargetHpBonus = clampNonNegative(this.lowTargetHpBonus);
            this.statusOpeningSingleDamageBonus = clampNonNegative(this.statusOpeningSingleDamageBonus);
            this.statusOpeningNoKoBonus = clampNonNegative(this.statusOpeningNoKoBonus);
            this.statusOpeningKoLowHpPenalty = clampNonNegative(this.statusOpeningKoLowHpPenalty);
            this.statusOpeningKoLowHpThreshold = clampRange(this.statusOpeningKoLowHpThreshold, 0.0, 1.0);
            this.statusOpeningHighHpBonus = clampNonNegative(this.statusOpeningHighHpBonus);
            this.statusOpeningHighHpThreshold = clampRange(this.statusOpeningHighHpThreshold, 0.0, 1.0);
            this.statusOpeningParalysisSpeedBonus = clampNonNegative(this.statusOpeningParalysisSpeedBonus);
            this.statusOpeningRepeatBaseBonus = clampNonNegative(this.statusOpeningRepeatBaseBonus);
            this.statusOpeningRepeatPerStreakBonus = clampNonNegative(this.statusOpeningRepeatPerStreakBonus);
            this.statusOpeningProfileBonus = clampNonNegative(this.statusOpeningProfileBonus);
            this.repeatedDamagePenaltyNoControl = clampNonNegative(this.repeatedDamagePenaltyNoControl);
            this.repeatedDamagePenaltyLowHpThreshold = clampRange(this.repeatedDamagePenaltyLowHpThreshold, 0.0, 1.0);
            this.repeatedDamagePenaltyLowHpValue = clampNonNegative(this.repeatedDamagePenaltyLowHpValue);
            this.repeatedDamagePenaltyBase = clampNonNegative(this.repeatedDamagePenaltyBase);
            this.repeatedDamagePenaltyPerStreak = clampNonNegative(this.repeatedDamagePenaltyPerStreak);
            this.repeatedDamagePenaltyProfileBonus = clampNonNegative(this.repeatedDamagePenaltyProfileBonus);
            this.repeatedDamagePenaltyKoReliefThreshold = clampRange(this.repeatedDamagePenaltyKoReliefThreshold, 0.0, 1.0);
            this.repeatedDamagePenaltyKoReliefMultiplier = clampRange(this.repeatedDamagePenaltyKoReliefMultiplier, 0.0, 1.0);
            this.repeatedStatusPenaltyBase = clampNonNegative(this.repeatedStatusPenaltyBase);
            this.repeatedStatusPenaltyPerStreak = clampNonNegative(this.repeatedStatusPenaltyPerStreak);
            this.jitterRange = clampNonNegative(this.jitterRange);
            this.stabMultiplier = clampRange(this.stabMultiplier, 0.0, 5.0);
            this.minAtkDefRatio = clampRange(this.minAtkDefRatio, 0.01, 10.0);
            // The lower bound is minAtkDefRatio, which the line above has already clamped, so after
            // normalize the max ratio is never below the min ratio. For example, min 6.0 and max
            // 2.0 become min 6.0 and max 6.0. Moving this line above that one would let an
            // unclamped minimum leak through.
            this.maxAtkDefRatio = clampRange(this.maxAtkDefRatio, this.minAtkDefRatio, 50.0);
            return this;
        }

        /**
         * Negative values become 0.0 and other values pass through unchanged. For example, -12.5
         * becomes 0.0, and 1000.0 stays 1000.0.
         */
        private static double clampNonNegative(double value) {
            return Math.max(0.0, value);
        }

        /**
         * The value is first capped at max and then raised to min. For example, 1.4 with the range
         * 0.0 to 1.0 becomes 1.0, and -0.2 becomes 0.0. If min were above max, min would win.
         */
        private static double clampRange(double value, double min, double max) {
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Returns true only when all 48 numbers agree within the eq tolerance and all 9 switches
         * are identical. A null argument gives false.
         */
        public boolean isEquivalentTo(AISettings other) {
            if (other == null) {
                return false;
            }

            // The && chain stops at the first field that differs, so the cost depends on how early
            // the two profiles diverge.
            return eq(this.alliedTargetPenalty, other.alliedTargetPenalty)
                    && eq(this.statusNoStatusBonus, other.statusNoStatusBonus)
                    && eq(this.statusAlreadyStatusPenalty, other.statusAlreadyStatusPenalty)
                    && eq(this.statusLowHpPenalty, other.statusLowHpPenalty)
                    && eq(this.basePowerHighBonus, other.basePowerHighBonus)
                    && eq(this.basePowerMediumBonus, other.basePowerMediumBonus)
                    && eq(this.basePowerLowBonus, other.basePowerLowBonus)
                    && eq(this.basePowerVeryLowBonus, other.basePowerVeryLowBonus)
                    && eq(this.stabBonus, other.stabBonus)
                    && eq(this.quadEffectiveBonus, other.quadEffectiveBonus)
                    && eq(this.superEffectiveBonus, other.superEffectiveBonus)
                    && eq(this.resistedPenalty, other.resistedPenalty)
                    && eq(this.weakResistedPenalty, other.weakResistedPenalty)
                    && eq(this.immunePenalty, other.immunePenalty)
                    && eq(this.immuneMoveMistakeChance, other.immuneMoveMistakeChance)
                    && eq(this.offensiveStatMatchBonus, other.offensiveStatMatchBonus)
                    && eq(this.offensiveStatMismatchPenalty, other.offensiveStatMismatchPenalty)
                    && eq(this.priorityBaseBonus, other.priorityBaseBonus)
                    && eq(this.priorityPerStageBonus, other.priorityPerStageBonus)
                    && eq(this.accuracyPenaltyFactor, other.accuracyPenaltyFactor)
                    && eq(this.lastPpPenalty, other.lastPpPenalty)
                    && eq(this.estimatedDamageWeight, other.estimatedDamageWeight)
                    && eq(this.likelyKoBonus, other.likelyKoBonus)
                    && eq(this.lowTargetHpBonus, other.lowTargetHpBonus)
                    && eq(this.statusOpeningSingleDamageBonus, other.statusOpeningSingleDamageBonus)
                    && eq(this.statusOpeningNoKoBonus, other.statusOpeningNoKoBonus)
                    && eq(this.statusOpeningKoLowHpPenalty, other.statusOpeningKoLowHpPenalty)
                    && eq(this.statusOpeningKoLowHpThreshold, other.statusOpeningKoLowHpThreshold)
                    && eq(this.statusOpeningHighHpBonus, other.statusOpeningHighHpBonus)
                    && eq(this.statusOpeningHighHpThreshold, other.statusOpeningHighHpThreshold)
                    && eq(this.statusOpeningParalysisSpeedBonus, other.statusOpeningParalysisSpeedBonus)
                    && eq(this.statusOpeningRepeatBaseBonus, other.statusOpeningRepeatBaseBonus)
                    && eq(this.statusOpeningRepeatPerStreakBonus, other.statusOpeningRepeatPerStreakBonus)
                    && eq(this.statusOpeningProfileBonus, other.statusOpeningProfileBonus)
                    && eq(this.repeatedDamagePenaltyNoControl, other.repeatedDamagePenaltyNoControl)
                    && eq(this.repeatedDamagePenaltyLowHpThreshold, other.repeatedDamagePenaltyLowHpThreshold)
                    && eq(this.repeatedDamagePenaltyLowHpValue, other.repeatedDamagePenaltyLowHpValue)
                    && eq(this.repeatedDamagePenaltyBase, other.repeatedDamagePenaltyBase)
                    && eq(this.repeatedDamagePenaltyPerStreak, other.repeatedDamagePenaltyPerStreak)
                    && eq(this.repeatedDamagePenaltyProfileBonus, other.repeatedDamagePenaltyProfileBonus)
                    && eq(this.repeatedDamagePenaltyKoReliefThreshold, other.repeatedDamagePenaltyKoReliefThreshold)
                    && eq(this.repeatedDamagePenaltyKoReliefMultiplier, other.repeatedDamagePenaltyKoReliefMultiplier)
                    && eq(this.repeatedStatusPenaltyBase, other.repeatedStatusPenaltyBase)
                    && eq(this.repeatedStatusPenaltyPerStreak, other.repeatedStatusPenaltyPerStreak)
                    && eq(this.jitterRange, other.jitterRange)
                    && eq(this.stabMultiplier, other.stabMultiplier)
                    && eq(this.minAtkDefRatio, other.minAtkDefRatio)
                    && eq(this.maxAtkDefRatio, other.maxAtkDefRatio)
                    && this.enableSetupUtilityMoves == other.enableSetupUtilityMoves
                    && this.enableFieldSetupMoves == other.enableFieldSetupMoves
                    && this.enableHazardMoves == other.enableHazardMoves
                    && this.enableWeatherMoves == other.enableWeatherMoves
                    && this.enableTerrainMoves == other.enableTerrainMoves
                    && this.enableRecoveryMoves == other.enableRecoveryMoves
                    && this.enableProtectMoves == other.enableProtectMoves
                    && this.enableTacticalControlMoves == other.enableTacticalControlMoves
                    && this.enableStatusPressureMoves == other.enableStatusPressureMoves;
        }

        /**
         * Two values count as equal when they differ by at most 0.000001 in absolute terms. For
         * example, 0.1 and 0.1000005 are equal, while 24.0 and 24.00001 are not.
         */
        private static boolean eq(double a, double b) {
            return Math.abs(a - b) <= 0.000001;
        }
    }
}
