/*
 * NeoForge networking backend for the mod. registerPackets adds a listener to the stored mod bus;
 * when RegisterPayloadHandlersEvent fires, it binds each payload type and codec from
 * WildBattleNetwork to a handler. Two payload types go from client to server and one goes from
 * server to client. Each handler moves its work onto the main thread and then delegates to the
 * shared WildBattleNetwork logic. Outgoing packets go through the PacketDistributor wrappers.
 */
package com.github.ralvivel.wildbattleapi.platform.neoforge;

import com.github.ralvivel.wildbattleapi.WildBattleAPINeoForge;
import com.github.ralvivel.wildbattleapi.network.WildBattleNetwork;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge implementation of platform-specific networking.
 */
public final class NetworkHelperImpl {
    private NetworkHelperImpl() {}

    /**
     * Must run after the mod constructor has stored the bus, or getModEventBus returns null and
     * this call throws.
     */
    public static void registerPackets() {
        WildBattleAPINeoForge.getModEventBus().addListener(NetworkHelperImpl::onRegisterPayloads);
    }

    /**
     * Client-side packet listeners. No-op on NeoForge.
     */
    public static void registerClientPackets() {
        // Client payload handlers are registered in the onRegisterPayloads event
        // by calling the registrar's playToClient method.
    }

    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar namespace matches the mod id given in @Mod.
        PayloadRegistrar registrar = event.registrar("wild_battle_api");

        // Server ← Client
        registrar.playToServer(
                WildBattleNetwork.APPLY_PRESET_TYPE,
                WildBattleNetwork.APPLY_PRESET_CODEC,
                NetworkHelperImpl::handleApplyPreset);

        // Registered under the same registrar as the preset payload, so both share its namespace
        // and settings.
        registrar.playToServer(
                WildBattleNetwork.APPLY_PROFILE_PRESET_TYPE,
                WildBattleNetwork.APPLY_PROFILE_PRESET_CODEC,
                NetworkHelperImpl::handleApplyProfilePreset);

        // Client ← Server
        registrar.playToClient(
                WildBattleNetwork.OPEN_CONFIG_SCREEN_TYPE,
                WildBattleNetwork.OPEN_CONFIG_SCREEN_CODEC,
                NetworkHelperImpl::handleOpenConfigScreen);
    }

    private static void handleApplyPreset(
            WildBattleNetwork.ApplyPresetPayload payload,
            IPayloadContext context) {
        // Payload handlers can run off the main thread, so the game-state change is queued onto
        // it.
        context.enqueueWork(() -> {
            Player player = context.player();
            // The instanceof check skips the call when the context player is not a ServerPlayer,
            // so the shared handler only ever receives a ServerPlayer.
            if (player instanceof ServerPlayer sp) {
                WildBattleNetwork.handleApplyPreset(sp, payload);
            }
        });
    }

    private static void handleApplyProfilePreset(
            WildBattleNetwork.ApplyProfilePresetPayload payload,
            IPayloadContext context) {
        // Same main-thread and ServerPlayer guard as handleApplyPreset, for the profile variant.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer sp) {
                WildBattleNetwork.handleApplyProfilePreset(sp, payload);
            }
        });
    }

    private static void handleOpenConfigScreen(
            WildBattleNetwork.OpenConfigScreenPayload payload,
            IPayloadContext context) {
        // This payload flows only from server to client, so there is no player check; the client
        // handler is likewise run on the main thread.
        context.enqueueWork(() -> WildBattleNetwork.handleOpenConfigScreenClient(payload));
    }

    // Send methods

    public static void sendToServer(CustomPacketPayload payload) {
        // The payload's type must be one registered above with playToServer, or NeoForge rejects
        // it.
        PacketDistributor.sendToServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Sends only to the given player's connection; the type must be registered with
        // playToClient.
        PacketDistributor.sendToPlayer(player, payload);
    }
}
