/*
 * Fabric server-side entry point: it runs the shared WildBattleAPIMod.init setup, then hooks
 * command registration so WildBattleAPICommands registers its commands on each dispatcher the
 * callback supplies.
 */
package com.github.ralvivel.wildbattleapi;

import com.github.ralvivel.wildbattleapi.command.WildBattleAPICommands;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class WildBattleAPIFabric implements ModInitializer {

    public void onInitialize() {
        WildBattleAPIMod.init();
        CommandRegistrationCallback.EVENT.register(
            (dispatcher, registryAccess, environment) -> WildBattleAPICommands.register(dispatcher)
        );
    }
}
