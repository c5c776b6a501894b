/*
 * Drives the difficulty screen end to end: the Mod Menu factory, the open-screen payload and the
 * preset buttons all run against the in-process server and config manager. Each test starts from a
 * deleted config file so the defaults load, clears the current screen and connects an operator. It
 * then presses buttons by label prefix and checks both the labels and the server-side selections.
 */
package com.github.ralvivel.wildbattleapi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.github.ralvivel.wildbattleapi.WildBattleAPIFabricClient;
import com.github.ralvivel.wildbattleapi.config.WildBattleAIPreset;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.fabric.ModMenuIntegration;
import com.github.ralvivel.wildbattleapi.network.WildBattleNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The screen as the Fabric client entry point and Mod Menu reach it, talking to the in-process server. */
class WildBattleDifficultyScreenTest {
    private final class_310 client = class_310.method_1551();
    /**
     * Permission level 2 is enough for the server to accept the preset requests the buttons send.
     */
    private final class_3222 operator = new class_3222("Operator", 2);

    @BeforeAll
    static void startClient() {
        WildBattleNetwork.init();
        new WildBattleAPIFabricClient().onInitializeClient();
    }

    @BeforeEach
    void freshGame() throws Exception {
        // With the file gone, load falls back to defaults, which the assertions below show are
        // hard for both profiles.
        Files.deleteIfExists(Path.of("config", "wild_battle_api.json"));
        WildBattleAPIConfigManager.load();
        client.method_1507(null);
        ClientPlayNetworking.connect(operator);
    }

    @Test
    void modMenuAndTheServerPayloadOpenTheScreenWithTheSelectedPresets() {
        WildBattleAPIConfigManager.applyWildPreset(WildBattleAIPreset.EASY);
        // Created with a null parent, then made the current screen so that the payload-opened
        // screen later takes it as its parent.
        class_437 modMenuScreen = new ModMenuIntegration().getModConfigScreenFactory().create(null);
        client.method_1507(modMenuScreen);
        // Wild was set to easy while boss stays at the default hard. Since the two differ, Both
        // shows custom.
        assertEquals(List.of("Wild preset: Easy", "Boss preset: Hard", "Both: custom", "Done"), labels(modMenuScreen));

        // A blank boss id matches no preset, so the screen the payload opens shows custom for
        // boss.
        WildBattleAPIConfigManager.get().selectedBossPreset = " ";
        WildBattleNetwork.sendOpenConfigScreen(operator);
        class_437 opened = client.field_1755;
        assertInstanceOf(WildBattleDifficultyScreen.class, opened);
        assertNotSame(modMenuScreen, opened);
        assertEquals(List.of("Wild preset: Easy", "Boss preset: custom", "Both: custom", "Done"), labels(opened));

        // Done returns to the parent, which here is the Mod Menu screen.
        press(opened, "Done");
        assertSame(modMenuScreen, client.field_1755);
    }

    @Test
    void pressingTheButtonsChangesTheServerConfig() {
        WildBattleNetwork.sendOpenConfigScreen(operator);
        class_437 screen = client.field_1755;

        // From the default hard, one wild press gives extreme. Two boss presses go hard to
        // extreme, then wrap to easy.
        press(screen, "Wild preset");
        assertSelected("extreme", "hard");
        press(screen, "Boss preset");
        press(screen, "Boss preset");
        assertSelected("extreme", "easy");
        // The two differ, so Both starts from the first preset and gives easy. Pressed again with
        // both at easy, it gives medium.
        press(screen, "Both");
        assertSelected("easy", "easy");
        press(screen, "Both");
        assertSelected("medium", "medium");
        assertEquals(List.of("Wild preset: Medium", "Boss preset: Medium", "Both: Medium", "Done"), labels(screen));
        // The combined press went through the server, and the server's chat answer names the
        // preset.
        assertEquals("[Wild Battle API] Applied preset: Medium", operator.getReceivedMessages().getLast().getString());
    }

    private static List<String> labels(class_437 screen) {
        return screen.method_25396().stream().map(button -> button.method_25369().getString()).toList();
    }

    /**
     * Clicks the first button whose label starts with the prefix, and throws if there is none.
     */
    private static void press(class_437 screen, String labelStart) {
        screen.method_25396().stream()
                .filter(button -> button.method_25369().getString().startsWith(labelStart))
                .findFirst().orElseThrow()
                .method_25306();
    }

    private static void assertSelected(String wild, String boss) {
        assertEquals(wild, WildBattleAPIConfigManager.get().getSelectedWildPreset());
        assertEquals(boss, WildBattleAPIConfigManager.get().getSelectedBossPreset());
    }
}
