/*
 * Fabric client entry point that hands all client setup to WildBattleAPIClient.initClient.
 */
package com.github.ralvivel.wildbattleapi;

import com.github.ralvivel.wildbattleapi.client.WildBattleAPIClient;

import net.fabricmc.api.ClientModInitializer;

public class WildBattleAPIFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        WildBattleAPIClient.initClient();
    }
}
