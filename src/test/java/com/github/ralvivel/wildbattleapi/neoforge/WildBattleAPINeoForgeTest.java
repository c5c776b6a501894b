/*
 * Tests the NeoForge entry point as a client builds it. One mod container and mod bus are shared
 * by all tests: constructing the mod and registering packets happen once, then the payload-handler
 * event is posted. Common and client setup are then posted to check the status command and the
 * config screen. Payloads sent through NetworkHelperImpl check that presets change for an
 * operator, are ignored for a non-server player, and that the screen opens. The config file is
 * reset before each test.
 */
package com.github.ralvivel.wildbattleapi.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ralvivel.wildbattleapi.WildBattleAPINeoForge;
import com.github.ralvivel.wildbattleapi.client.WildBattleDifficultyScreen;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfigManager;
import com.github.ralvivel.wildbattleapi.network.WildBattleNetwork;
import com.github.ralvivel.wildbattleapi.platform.neoforge.NetworkHelperImpl;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod as NeoForge builds it on a client: its mod bus, the game bus and its payload handlers. */
class WildBattleAPINeoForgeTest {
    private static final ModContainer CONTAINER = new ModContainer();
    private static final IEventBus MOD_BUS = new EventBus();

    @BeforeAll
    static void constructMod() {
        // The dist is set to CLIENT before construction, so client-side registration such as the
        // config screen factory takes place.
        FMLEnvironment.dist = Dist.CLIENT;
        // The container must be active while the mod is built, so its config screen extension
        // lands on CONTAINER, where getCustomExtension looks later.
        ModLoadingContext.get().setActiveContainer(CONTAINER);
        new WildBattleAPINeoForge(MOD_BUS);
        // What WildBattleNetwork.init() reaches through NetworkHelper in NeoForge's build.
        NetworkHelperImpl.registerPackets();
        // The payload handlers are registered only once this event reaches the mod bus, after the
        // packets are registered.
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
    }

    @BeforeEach
    void freshConfig() throws Exception {
        Files.deleteIfExists(Path.of("config", "wild_battle_api.json"));
        WildBattleAPIConfigManager.load();
    }

    @Test
    void setupRunsInitAndRegistersTheCommandsAndTheConfigScreen() throws Exception {
        // Common setup runs init, which registers the default provider listed by the status
        // command.
        MOD_BUS.post(new FMLCommonSetupEvent());
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        // Posting the commands event on the game bus adds the mod's commands to this dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        class_2168 console = new class_2168(null, 4);
        dispatcher.execute("wild_battle_api status", console);
        // The status lists the providers init registered.
        assertTrue(console.feedback().contains("[Wild Battle API]   wild_battle_api:default_smart_wild (priority -100)"));

        MOD_BUS.post(new FMLClientSetupEvent());
        class_437 modList = new class_437(class_2561.method_43470("Mods")) {
        };
        // modList is shown first and then passed as the parent, so the screen has somewhere to
        // return to.
        class_310.method_1551().method_1507(modList);
        class_437 screen = CONTAINER.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(CONTAINER, modList);
        class_310.method_1551().method_1507(screen);
        assertInstanceOf(WildBattleDifficultyScreen.class, screen);
        press(screen, "Done");
        // Pressing Done brings back modList as the current screen.
        assertSame(modList, class_310.method_1551().field_1755);
    }

    @Test
    void payloadHandlersApplyPresetsForAnOperatorIgnoreOtherPlayersAndOpenTheScreen() {
        ServerPlayer operator = new ServerPlayer("Operator", 2);
        // Connecting the operator makes later sendToServer payloads arrive as sent by that player.
        PacketDistributor.connect(operator);
        NetworkHelperImpl.sendToServer(new WildBattleNetwork.ApplyPresetPayload("extreme"));
        NetworkHelperImpl.sendToServer(new WildBattleNetwork.ApplyProfilePresetPayload("wild", "easy"));
        // Each applied payload sends the operator one confirmation message, in the order the
        // payloads were sent.
        assertEquals(List.of("[Wild Battle API] Applied preset: Extreme", "[Wild Battle API] Applied wild preset: Easy"),
                operator.getReceivedMessages().stream().map(class_2561::getString).toList());

        // A client in game with no server player behind it changes nothing.
        PacketDistributor.connect(new Player() {
        });
        NetworkHelperImpl.sendToServer(new WildBattleNetwork.ApplyPresetPayload("medium"));
        // The values still come from the operator's payloads: EXTREME for both sides, then EASY
        // for the wild side only.
        assertEquals("easy", WildBattleAPIConfigManager.get().getSelectedWildPreset());
        assertEquals("extreme", WildBattleAPIConfigManager.get().getSelectedBossPreset());

        PacketDistributor.connect(operator);
        // The payload carries the wild and boss preset ids; with these the combined button reads
        // "custom".
        NetworkHelperImpl.sendToPlayer(operator, new WildBattleNetwork.OpenConfigScreenPayload("easy", "custom"));
        assertEquals(List.of("Wild preset: Easy", "Boss preset: custom", "Both: custom", "Done"),
                class_310.method_1551().field_1755.method_25396().stream()
                        .map(button -> button.method_25369().getString()).toList());
    }

    private static void press(class_437 screen, String label) {
        // The first child whose label text equals label has method_25306 called on it; orElseThrow
        // fails the test if no child matches.
        screen.method_25396().stream().filter(button -> button.method_25369().getString().equals(label))
                .findFirst().orElseThrow().method_25306();
    }
}
