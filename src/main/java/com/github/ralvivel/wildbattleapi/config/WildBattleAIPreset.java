/*
 * Defines four fixed tuning presets for the battle AI and builds, for each, a pair of AISettings
 * scoring profiles: one for ordinary wild opponents and one for bosses. Profiles are rebuilt from
 * code on every request. Each default profile starts from the AISettings factory profile and
 * overrides fields, and each boss profile copies its preset's default profile and overrides a
 * subset. applyTo writes both profiles and the preset's id into a WildBattleAPIConfig. fromId and
 * the match methods go the other way, recovering a preset from a stored id or by comparing a
 * config's profiles with freshly built ones, and return null when nothing fits.
 */
package com.github.ralvivel.wildbattleapi.config;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum WildBattleAIPreset {
    /**
     * Declaration order matters: fromId and the match methods scan values() in this order and
     * return the first hit, so if two presets ever built equivalent profiles, the earlier one
     * would be reported.
     */
    EASY("easy", "Easy"),
    MEDIUM("medium", "Medium"),
    HARD("hard", "Hard"),
    EXTREME("extreme", "Extreme");

    /**
     * Lowercase key compared by fromId and written into the config's selected preset fields by
     * applyTo; it must stay lowercase because fromId lowercases its input before comparing.
     */
    private final String id;
    /**
     * Human-readable label exposed only through displayName(); nothing in this enum compares
     * against it.
     */
    private final String displayName;

    WildBattleAIPreset(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return this.id;
    }

    public String displayName() {
        return this.displayName;
    }

    @Nullable
    public static WildBattleAIPreset fromId(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        // Locale.ROOT keeps lowercasing independent of the default locale; under a Turkish locale
        // "MEDIUM" would otherwise lower to a dotless-i string and fail to match "medium".
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (WildBattleAIPreset preset : values()) {
            if (preset.id.equals(normalized)) {
                return preset;
            }
        }
        return null;
    }

    @Nullable
    public static WildBattleAIPreset match(@Nullable WildBattleAPIConfig config) {
        if (config == null || config.defaultProfile == null || config.bossProfile == null) {
            return null;
        }

        for (WildBattleAIPreset preset : values()) {
            // Each comparison builds fresh profiles through the copy methods, so a full scan with
            // no match constructs eight AISettings objects; equality is decided by isEquivalentTo,
            // not by reference.
            if (config.defaultProfile.isEquivalentTo(preset.defaultProfileCopy())
                    && config.bossProfile.isEquivalentTo(preset.bossProfileCopy())) {
                return preset;
            }
        }
        return null;
    }

    @Nullable
    public static WildBattleAIPreset matchDefaultProfile(@Nullable WildBattleAPIConfig.AISettings settings) {
        if (settings == null) {
            return null;
        }

        for (WildBattleAIPreset preset : values()) {
            if (settings.isEquivalentTo(preset.defaultProfileCopy())) {
                return preset;
            }
        }
        return null;
    }

    @Nullable
    public static WildBattleAIPreset matchBossProfile(@Nullable WildBattleAPIConfig.AISettings settings) {
        if (settings == null) {
            return null;
        }

        for (WildBattleAIPreset preset : values()) {
            if (settings.isEquivalentTo(preset.bossProfileCopy())) {
                return preset;
            }
        }
        return null;
    }

    /**
     * Replaces both profiles with newly built objects rather than sharing instances across
     * configs. The three selected preset fields are assigned after config.normalize(), so they end
     * up holding this preset's id whatever normalize does. The config must be non-null because it
     * is dereferenced directly.
     */
    public void applyTo(WildBattleAPIConfig config) {
        config.defaultProfile = defaultProfileCopy();
        config.bossProfile = bossProfileCopy();
        config.normalize();
        config.selectedWildPreset = this.id;
        config.selectedBossPreset = this.id;
        config.selectedPreset = this.id;
    }

    /**
     * Rebuilds the profile from code on each call; the enum caches nothing, so bossProfileCopy and
     * this method never hand out an object the enum keeps.
     */
    public WildBattleAPIConfig.AISettings defaultProfileCopy() {
        return createDefaultProfile();
    }

    public WildBattleAPIConfig.AISettings bossProfileCopy() {
        return createBossProfile();
    }

    private WildBattleAPIConfig.AISettings createDefaultProfile() {
        // MEDIUM takes the AISettings factory profiles unchanged, so it stands for the factory
        // values as normalize leaves them. Every branch's result passes through normalize, which
        // means match compares configs against normalized presets.
        WildBattleAPIConfig.AISettings profile = switch (this) {
            case EASY -> easyDefaultProfile();
            case MEDIUM -> WildBattleAPIConfig.AISettings.defaultProfile();
            case HARD -> hardDefaultProfile();
            case EXTREME -> extremeDefaultProfile();
        };
        return profile.normalize();
    }

    private WildBattleAPIConfig.AISettings createBossProfile() {
        WildBattleAPIConfig.AISettings profile = switch (this) {
            case EASY -> easyBossProfile();
            case MEDIUM -> WildBattleAPIConfig.AISettings.bossProfile();
            case HARD -> hardBossProfile();
            case EXTREME -> extremeBossProfile();
        };
        return profile.normalize();
    }

    private static WildBattleAPIConfig.AISettings easyDefaultProfile() {
        // Starts from the factory default profile; any field not assigned below keeps its factory
        // value. Compared with HARD and EXTREME, for example, superEffectiveBonus is 20 against 60
        // and 85, while jitterRange is widest here at 14 against 1.5 and 0.
        WildBattleAPIConfig.AISettings s = WildBattleAPIConfig.AISettings.defaultProfile();
        s.alliedTargetPenalty = 55.0;
        s.statusNoStatusBonus = 16.0;
        s.statusAlreadyStatusPenalty = 18.0;
        s.statusLowHpPenalty = 20.0;
        s.basePowerHighBonus = 40.0;
        s.basePowerMediumBonus = 32.0;
        s.basePowerLowBonus = 24.0;
        s.basePowerVeryLowBonus = 16.0;
        s.stabBonus = 8.0;
        s.quadEffectiveBonus = 45.0;
        s.superEffectiveBonus = 20.0;
        s.resistedPenalty = 12.0;
        s.weakResistedPenalty = 5.0;
        s.immunePenalty = 500.0;
        // 0.22 is the highest immuneMoveMistakeChance of the six profiles built here; the easy
        // boss uses 0.16, HARD 0.03 and EXTREME 0.0.
        s.immuneMoveMistakeChance = 0.22;
        s.offensiveStatMatchBonus = 6.0;
        s.offensiveStatMismatchPenalty = 4.0;
        s.priorityBaseBonus = 2.0;
        s.priorityPerStageBonus = 1.0;
        s.accuracyPenaltyFactor = 0.28;
        s.lastPpPenalty = 12.0;
        s.estimatedDamageWeight = 0.12;
        s.likelyKoBonus = 12.0;
        s.lowTargetHpBonus = 4.0;
        s.statusOpeningSingleDamageBonus = 10.0;
        s.statusOpeningNoKoBonus = 20.0;
        s.statusOpeningKoLowHpPenalty = 55.0;
        s.statusOpeningKoLowHpThreshold = 0.60;
        s.statusOpeningHighHpBonus = 8.0;
        s.statusOpeningHighHpThreshold = 0.75;
        s.statusOpeningParalysisSpeedBonus = 14.0;
        s.statusOpeningRepeatBaseBonus = 12.0;
        s.statusOpeningRepeatPerStreakBonus = 3.0;
        s.statusOpeningProfileBonus = 0.0;
        s.repeatedDamagePenaltyNoControl = 3.0;
        s.repeatedDamagePenaltyLowHpThreshold = 0.45;
        s.repeatedDamagePenaltyLowHpValue = 2.0;
        s.repeatedDamagePenaltyBase = 8.0;
        s.repeatedDamagePenaltyPerStreak = 4.0;
        s.repeatedDamagePenaltyProfileBonus = 0.0;
        s.repeatedDamagePenaltyKoReliefThreshold = 0.75;
        s.repeatedDamagePenaltyKoReliefMultiplier = 0.70;
        s.repeatedStatusPenaltyBase = 1.5;
        s.repeatedStatusPenaltyPerStreak = 1.0;
        s.jitterRange = 14.0;
        s.stabMultiplier = 1.3;
        s.minAtkDefRatio = 0.2;
        s.maxAtkDefRatio = 3.0;
        return s;
    }

    private static WildBattleAPIConfig.AISettings easyBossProfile() {
        // Copies the easy default profile and overrides only the fields below. Everything else is
        // inherited, for example alliedTargetPenalty 55, the base power bonuses, resistedPenalty
        // 12, statusOpeningKoLowHpPenalty 55 and the attack/defense ratio bounds 0.2 to 3.0.
        WildBattleAPIConfig.AISettings s = easyDefaultProfile().copy();
        s.statusNoStatusBonus = 22.0;
        s.stabBonus = 12.0;
        s.quadEffectiveBonus = 60.0;
        s.superEffectiveBonus = 28.0;
        s.accuracyPenaltyFactor = 0.20;
        s.lastPpPenalty = 10.0;
        s.estimatedDamageWeight = 0.16;
        s.likelyKoBonus = 20.0;
        s.statusOpeningSingleDamageBonus = 18.0;
        s.statusOpeningNoKoBonus = 30.0;
        s.statusOpeningParalysisSpeedBonus = 18.0;
        s.statusOpeningRepeatBaseBonus = 16.0;
        s.statusOpeningRepeatPerStreakBonus = 4.0;
        s.statusOpeningProfileBonus = 4.0;
        s.repeatedDamagePenaltyBase = 10.0;
        s.repeatedDamagePenaltyPerStreak = 5.0;
        s.repeatedDamagePenaltyProfileBonus = 4.0;
        s.repeatedDamagePenaltyNoControl = 4.0;
        s.repeatedDamagePenaltyKoReliefThreshold = 0.70;
        s.repeatedDamagePenaltyKoReliefMultiplier = 0.65;
        s.repeatedStatusPenaltyBase = 2.0;
        s.repeatedStatusPenaltyPerStreak = 1.2;
        s.immuneMoveMistakeChance = 0.16;
        s.jitterRange = 10.0;
        s.stabMultiplier = 1.35;
        return s;
    }

    private static WildBattleAPIConfig.AISettings hardDefaultProfile() {
        // Same pattern as the easy builder, with larger magnitudes: immunePenalty is 2000 here
        // against 500 for EASY and 5000 for EXTREME, and jitterRange drops to 1.5.
        WildBattleAPIConfig.AISettings s = WildBattleAPIConfig.AISettings.defaultProfile();
        s.alliedTargetPenalty = 90.0;
        s.statusNoStatusBonus = 34.0;
        s.statusAlreadyStatusPenalty = 28.0;
        s.statusLowHpPenalty = 10.0;
        s.basePowerHighBonus = 64.0;
        s.basePowerMediumBonus = 52.0;
        s.basePowerLowBonus = 40.0;
        s.basePowerVeryLowBonus = 24.0;
        s.stabBonus = 24.0;
        s.quadEffectiveBonus = 110.0;
        s.superEffectiveBonus = 60.0;
        s.resistedPenalty = 40.0;
        s.weakResistedPenalty = 18.0;
        s.immunePenalty = 2000.0;
        s.immuneMoveMistakeChance = 0.03;
        s.offensiveStatMatchBonus = 20.0;
        s.offensiveStatMismatchPenalty = 10.0;
        s.priorityBaseBonus = 7.0;
        s.priorityPerStageBonus = 3.0;
        s.accuracyPenaltyFactor = 0.08;
        s.lastPpPenalty = 4.0;
        s.estimatedDamageWeight = 0.34;
        s.likelyKoBonus = 50.0;
        s.lowTargetHpBonus = 16.0;
        s.statusOpeningSingleDamageBonus = 54.0;
        s.statusOpeningNoKoBonus = 78.0;
        s.statusOpeningKoLowHpPenalty = 36.0;
        s.statusOpeningKoLowHpThreshold = 0.42;
        s.statusOpeningHighHpBonus = 30.0;
        s.statusOpeningHighHpThreshold = 0.58;
        s.statusOpeningParalysisSpeedBonus = 42.0;
        s.statusOpeningRepeatBaseBonus = 48.0;
        s.statusOpeningRepeatPerStreakBonus = 10.0;
        s.statusOpeningProfileBonus = 0.0;
        s.repeatedDamagePenaltyNoControl = 8.0;
        s.repeatedDamagePenaltyLowHpThreshold = 0.35;
        s.repeatedDamagePenaltyLowHpValue = 9.0;
        s.repeatedDamagePenaltyBase = 26.0;
        s.repeatedDamagePenaltyPerStreak = 16.0;
        s.repeatedDamagePenaltyProfileBonus = 0.0;
        s.repeatedDamagePenaltyKoReliefThreshold = 0.52;
        s.repeatedDamagePenaltyKoReliefMultiplier = 0.40;
        s.repeatedStatusPenaltyBase = 7.0;
        s.repeatedStatusPenaltyPerStreak = 3.0;
        s.jitterRange = 1.5;
        s.stabMultiplier = 1.7;
        s.minAtkDefRatio = 0.3;
        s.maxAtkDefRatio = 5.0;
        return s;
    }

    private static WildBattleAPIConfig.AISettings hardBossProfile() {
        // Inherits from the hard default profile every field not set here, such as
        // alliedTargetPenalty 90, statusOpeningKoLowHpPenalty 36 with threshold 0.42,
        // statusOpeningHighHpThreshold 0.58 and repeatedDamagePenaltyLowHpThreshold 0.35. Unlike
        // the easy boss, it also widens the attack/defense ratio bounds, from 0.3–5.0 to 0.35–6.0.
        WildBattleAPIConfig.AISettings s = hardDefaultProfile().copy();
        s.statusNoStatusBonus = 42.0;
        s.stabBonus = 30.0;
        s.quadEffectiveBonus = 130.0;
        s.superEffectiveBonus = 72.0;
        s.accuracyPenaltyFactor = 0.05;
        s.lastPpPenalty = 2.0;
        s.estimatedDamageWeight = 0.42;
        s.likelyKoBonus = 62.0;
        s.statusOpeningSingleDamageBonus = 62.0;
        s.statusOpeningNoKoBonus = 90.0;
        s.statusOpeningHighHpBonus = 34.0;
        s.statusOpeningParalysisSpeedBonus = 48.0;
        s.statusOpeningRepeatBaseBonus = 56.0;
        s.statusOpeningRepeatPerStreakBonus = 11.0;
        s.statusOpeningProfileBonus = 12.0;
        s.repeatedDamagePenaltyBase = 30.0;
        s.repeatedDamagePenaltyPerStreak = 18.0;
        s.repeatedDamagePenaltyProfileBonus = 12.0;
        s.repeatedDamagePenaltyNoControl = 9.0;
        s.repeatedDamagePenaltyKoReliefThreshold = 0.50;
        s.repeatedDamagePenaltyKoReliefMultiplier = 0.35;
        s.repeatedStatusPenaltyBase = 8.0;
        s.repeatedStatusPenaltyPerStreak = 3.5;
        s.immuneMoveMistakeChance = 0.015;
        s.jitterRange = 0.8;
        s.stabMultiplier = 1.85;
        s.minAtkDefRatio = 0.35;
        s.maxAtkDefRatio = 6.0;
        return s;
    }

    private static WildBattleAPIConfig.AISettings extremeDefaultProfile() {
        // The extreme default profile sets both jitterRange and immuneMoveMistakeChance to 0. It
        // also uses statusOpeningProfileBonus 12, where the easy and hard default profiles use 0.
        WildBattleAPIConfig.AISettings s = WildBattleAPIConfig.AISettings.defaultProfile();
        s.alliedTargetPenalty = 120.0;
        s.statusNoStatusBonus = 50.0;
        s.statusAlreadyStatusPenalty = 30.0;
        s.statusLowHpPenalty = 8.0;
        s.basePowerHighBonus = 70.0;
        s.basePowerMediumBonus = 58.0;
        s.basePowerLowBonus = 44.0;
        s.basePowerVeryLowBonus = 26.0;
        s.stabBonus = 30.0;
        s.quadEffectiveBonus = 150.0;
        s.superEffectiveBonus = 85.0;
        s.resistedPenalty = 50.0;
        s.weakResistedPenalty = 22.0;
        s.immunePenalty = 5000.0;
        s.immuneMoveMistakeChance = 0.0;
        s.offensiveStatMatchBonus = 24.0;
        s.offensiveStatMismatchPenalty = 12.0;
        s.priorityBaseBonus = 8.0;
        s.priorityPerStageBonus = 4.0;
        s.accuracyPenaltyFactor = 0.02;
        s.lastPpPenalty = 1.0;
        s.estimatedDamageWeight = 0.50;
        s.likelyKoBonus = 70.0;
        s.lowTargetHpBonus = 20.0;
        s.statusOpeningSingleDamageBonus = 72.0;
        s.statusOpeningNoKoBonus = 100.0;
        s.statusOpeningKoLowHpPenalty = 34.0;
        s.statusOpeningKoLowHpThreshold = 0.40;
        s.statusOpeningHighHpBonus = 40.0;
        s.statusOpeningHighHpThreshold = 0.56;
        s.statusOpeningParalysisSpeedBonus = 48.0;
        s.statusOpeningRepeatBaseBonus = 64.0;
        s.statusOpeningRepeatPerStreakBonus = 12.0;
        s.statusOpeningProfileBonus = 12.0;
        s.repeatedDamagePenaltyNoControl = 9.0;
        s.repeatedDamagePenaltyLowHpThreshold = 0.33;
        s.repeatedDamagePenaltyLowHpValue = 10.0;
        s.repeatedDamagePenaltyBase = 34.0;
        s.repeatedDamagePenaltyPerStreak = 20.0;
        s.repeatedDamagePenaltyProfileBonus = 0.0;
        s.repeatedDamagePenaltyKoReliefThreshold = 0.50;
        s.repeatedDamagePenaltyKoReliefMultiplier = 0.30;
        s.repeatedStatusPenaltyBase = 10.0;
        s.repeatedStatusPenaltyPerStreak = 4.0;
        s.jitterRange = 0.0;
        s.stabMultiplier = 2.0;
        s.minAtkDefRatio = 0.4;
        s.maxAtkDefRatio = 7.0;
        return s;
    }

    private static WildBattleAPIConfig.AISettings extremeBossProfile() {
        // Copies the extreme default profile, so the fields not reassigned below stay as set
        // there: alliedTargetPenalty 120, the base power bonuses, resistedPenalty 50,
        // weakResistedPenalty 22 and immunePenalty 5000. The threshold fields are also lowered
        // here, for example repeatedDamagePenaltyLowHpThreshold from 0.33 to 0.30.
        WildBattleAPIConfig.AISettings s = extremeDefaultProfile().copy();
        s.statusNoStatusBonus = 62.0;
        s.stabBonus = 36.0;
        s.quadEffectiveBonus = 180.0;
        s.superEffectiveBonus = 100.0;
        s.accuracyPenaltyFactor = 0.02;
        s.lastPpPenalty = 0.0;
        s.estimatedDamageWeight = 0.65;
        s.likelyKoBonus = 90.0;
        s.lowTargetHpBonus = 24.0;
        s.statusOpeningSingleDamageBonus = 84.0;
        s.statusOpeningNoKoBonus = 120.0;
        s.statusOpeningKoLowHpPenalty = 30.0;
        s.statusOpeningKoLowHpThreshold = 0.38;
        s.statusOpeningHighHpBonus = 46.0;
        s.statusOpeningHighHpThreshold = 0.55;
        s.statusOpeningParalysisSpeedBonus = 54.0;
        s.statusOpeningRepeatBaseBonus = 72.0;
        s.statusOpeningRepeatPerStreakBonus = 14.0;
        s.statusOpeningProfileBonus = 24.0;
        s.repeatedDamagePenaltyNoControl = 10.0;
        s.repeatedDamagePenaltyLowHpThreshold = 0.30;
        s.repeatedDamagePenaltyLowHpValue = 11.0;
        s.repeatedDamagePenaltyBase = 38.0;
        s.repeatedDamagePenaltyPerStreak = 24.0;
        s.repeatedDamagePenaltyProfileBonus = 16.0;
        s.repeatedDamagePenaltyKoReliefThreshold = 0.48;
        s.repeatedDamagePenaltyKoReliefMultiplier = 0.25;
        s.repeatedStatusPenaltyBase = 12.0;
        s.repeatedStatusPenaltyPerStreak = 5.0;
        s.immuneMoveMistakeChance = 0.0;
        s.jitterRange = 0.0;
        // stabMultiplier 2.2 and the ratio bounds 0.5 to 8.0 are the largest of the six profiles
        // built in this file. The others rise in steps: stabMultiplier 1.3, 1.35, 1.7, 1.85, 2.0
        // and maxAtkDefRatio 3.0, 3.0, 5.0, 6.0, 7.0.
        s.stabMultiplier = 2.2;
        s.minAtkDefRatio = 0.5;
        s.maxAtkDefRatio = 8.0;
        return s;
    }
}
