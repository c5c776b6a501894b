package com.github.ralvivel.wildbattleapi.client;

import com.github.ralvivel.wildbattleapi.network.WildBattleNetwork;

import net.minecraft.class_310;

/**
 * Client-only entry points: packet registration and opening the difficulty screen.
 */
public final class WildBattleAPIClient {
    private WildBattleAPIClient() {
    }

    /**
     * Client half of the network setup; the test runs WildBattleNetwork.init before this, during
     * client initialisation.
     */
    public static void initClient() {
        WildBattleNetwork.initClient();
    }

    /**
     * Opens the difficulty screen over whatever screen is open now, which it returns to when done.
     */
    public static void openDifficultyScreen(String wildPresetId, String bossPresetId) {
        class_310 client = class_310.method_1551();
        // The screen shown now becomes the parent that Done returns to; it may be null when
        // nothing is open.
        client.method_1507(new WildBattleDifficultyScreen(client.field_1755, wildPresetId, bossPresetId));
    }
}
