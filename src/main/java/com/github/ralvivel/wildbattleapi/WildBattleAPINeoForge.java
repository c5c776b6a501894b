/*
 * Entry point that NeoForge constructs for the "wild_battle_api" mod. The constructor keeps the
 * mod event bus, sets up networking and registers listeners for setup and command events. Shared
 * initialization, plus client setup on a physical client, runs later as main-thread work queued
 * from the setup events.
 */
package com.github.ralvivel.wildbattleapi;

import com.github.ralvivel.wildbattleapi.client.WildBattleAPIClient;
import com.github.ralvivel.wildbattleapi.command.WildBattleAPICommands;
import com.github.ralvivel.wildbattleapi.neoforge.client.ConfigScreenProvider;
import com.github.ralvivel.wildbattleapi.network.WildBattleNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@Mod("wild_battle_api")
public class WildBattleAPINeoForge {
    private static IEventBus modEventBus;

    public WildBattleAPINeoForge(IEventBus bus) {
        // Stored first so any networking setup that calls getModEventBus, as
        // NetworkHelperImpl.registerPackets does, sees a non-null bus.
        modEventBus = bus;

        // Register networking
        WildBattleNetwork.init();

        bus.addListener(this::onCommonSetup);
        // Commands go on the game bus, not the mod bus, because RegisterCommandsEvent is fired
        // there.
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);

        // Client setup is only hooked on a physical client, so a dedicated server never runs the
        // client init or config screen registration.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            bus.addListener(this::onClientSetup);
        }
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs init on the main thread after the parallel setup phase, not on a loader
        // worker thread.
        event.enqueueWork(WildBattleAPIMod::init);
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            WildBattleAPIClient.initClient();
            ConfigScreenProvider.register();
        });
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        WildBattleAPICommands.register(event.getDispatcher());
    }

    /**
     * Returns null until the mod constructor has run.
     */
    public static IEventBus getModEventBus() {
        return modEventBus;
    }
}
