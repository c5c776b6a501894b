package com.github.ralvivel.wildbattleapi.client;

import com.github.ralvivel.wildbattleapi.config.WildBattleAIPreset;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.network.WildBattleNetwork;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Difficulty menu. Each preset button shows the current choice and, when pressed, moves to the
 * next preset and asks the server to apply it; the server checks permission and answers in chat.
 */
public class WildBattleDifficultyScreen extends class_437 {
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_SPACING = 24;

    private final class_437 parent;
    /** Null stands for a profile that matches no preset ("custom"). */
    private WildBattleAIPreset wildPreset;
    /**
     * Same null rule as wildPreset.
     */
    private WildBattleAIPreset bossPreset;

    /**
     * Used by Mod Menu: the selections come from the config loaded on this side.
     */
    public WildBattleDifficultyScreen(class_437 parent) {
        // The ids are read once when the screen is built; later config changes do not update an
        // open screen.
        this(parent,
                WildBattleAPIConfigManager.get().getSelectedWildPreset(),
                WildBattleAPIConfigManager.get().getSelectedBossPreset());
    }

    public WildBattleDifficultyScreen(class_437 parent, String wildPresetId, String bossPresetId) {
        super(class_2561.method_43470("Wild Battle API Difficulty"));
        this.parent = parent;
        // Unknown or blank ids give null, which the labels show as custom, e.g. a selected boss id
        // of " ".
        this.wildPreset = WildBattleAIPreset.fromId(wildPresetId);
        this.bossPreset = WildBattleAIPreset.fromId(bossPresetId);
    }

    @Override
    protected void method_25426() {
        // Centres the 200-wide column: for a field_22789 of 400, x = 200 - 100 = 100.
        int x = this.field_22789 / 2 - BUTTON_WIDTH / 2;
        int y = this.field_22790 / 4;

        class_4185 wildButton = this.method_37063(class_4185.method_46430(wildLabel(), button -> {
            wildPreset = next(wildPreset);
            // The label follows the local choice at once; the screen neither waits for nor reads
            // the server's answer.
            WildBattleNetwork.sendApplyProfilePreset(WildBattleNetwork.ProfileScope.WILD, wildPreset);
            button.method_25355(wildLabel());
        }).method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());

        class_4185 bossButton = this.method_37063(class_4185.method_46430(bossLabel(), button -> {
            bossPreset = next(bossPreset);
            WildBattleNetwork.sendApplyProfilePreset(WildBattleNetwork.ProfileScope.BOSS, bossPreset);
            button.method_25355(bossLabel());
        }).method_46434(x, y + ROW_SPACING, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());

        // One preset for both sides: starts from the shared preset, or from the first when they differ.
        this.method_37063(class_4185.method_46430(bothLabel(), button -> {
            // With wild hard and boss easy this gives easy; with both hard it gives extreme.
            WildBattleAIPreset preset = next(wildPreset == bossPreset ? wildPreset : null);
            wildPreset = preset;
            bossPreset = preset;
            // One combined request rather than two scoped ones, so the server answers "Applied
            // preset" for both.
            WildBattleNetwork.sendApplyPreset(preset);
            button.method_25355(bothLabel());
            // The single rows are relabelled here because they are only refreshed by whoever
            // changes the fields.
            wildButton.method_25355(wildLabel());
            bossButton.method_25355(bossLabel());
        }).method_46434(x, y + 2 * ROW_SPACING, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());

        // 4 * ROW_SPACING leaves one empty row between the presets and Done.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> this.method_25419())
                .method_46434(x, y + 4 * ROW_SPACING, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
    }

    @Override
    public void method_25419() {
        // Goes back to the parent even when it is null, which leaves no screen open.
        this.field_22787.method_1507(this.parent);
    }

    private class_2561 wildLabel() {
        return class_2561.method_43470("Wild preset: " + name(wildPreset));
    }

    private class_2561 bossLabel() {
        return class_2561.method_43470("Boss preset: " + name(bossPreset));
    }

    private class_2561 bothLabel() {
        return class_2561.method_43470("Both: " + name(wildPreset == bossPreset ? wildPreset : null));
    }

    private static String name(WildBattleAIPreset preset) {
        return preset == null ? "custom" : preset.displayName();
    }

    /**
     * Cycles easy, medium, hard, extreme and back to easy; custom moves on to easy.
     */
    private static WildBattleAIPreset next(WildBattleAIPreset preset) {
        WildBattleAIPreset[] presets = WildBattleAIPreset.values();
        // With the four presets, extreme at ordinal 3 gives (3 + 1) % 4 = 0, easy; reordering the
        // enum changes the cycle.
        return preset == null ? presets[0] : presets[(preset.ordinal() + 1) % presets.length];
    }
}
