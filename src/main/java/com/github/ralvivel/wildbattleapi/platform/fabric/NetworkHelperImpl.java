/*
 * Fabric networking backend for NetworkHelper. registerPackets registers two client-to-server
 * payload types and one server-to-client type with their codecs, then attaches server receivers
 * that pass each incoming preset request to WildBattleNetwork. registerClientPackets attaches the
 * client receiver that opens the config screen. It relies on the server-to-client type that
 * registerPackets registered. The two send methods can only carry payload types registered here.
 */
package com.github.ralvivel.wildbattleapi.platform.fabric;

import com.github.ralvivel.wildbattleapi.network.WildBattleNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class NetworkHelperImpl {
    private NetworkHelperImpl() {}

    public static void registerPackets() {
        PayloadTypeRegistry.playC2S().register(WildBattleNetwork.APPLY_PRESET_TYPE, WildBattleNetwork.APPLY_PRESET_CODEC);
        PayloadTypeRegistry.playC2S().register(WildBattleNetwork.APPLY_PROFILE_PRESET_TYPE, WildBattleNetwork.APPLY_PROFILE_PRESET_CODEC);
        PayloadTypeRegistry.playS2C().register(WildBattleNetwork.OPEN_CONFIG_SCREEN_TYPE, WildBattleNetwork.OPEN_CONFIG_SCREEN_CODEC);

        // Each handler is scheduled with the server's execute, so it runs as a task on the server
        // thread and not inline in the receiver callback. The sending player is taken from the
        // context at that point.
        ServerPlayNetworking.registerGlobalReceiver(WildBattleNetwork.APPLY_PRESET_TYPE, (payload, context) ->
                context.server().execute(() -> WildBattleNetwork.handleApplyPreset(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(WildBattleNetwork.APPLY_PROFILE_PRESET_TYPE, (payload, context) ->
                context.server().execute(() -> WildBattleNetwork.handleApplyProfilePreset(context.player(), payload)));
    }

    public static void registerClientPackets() {
        // The client-side counterpart hands the payload to the client's execute, so the screen is
        // opened from the client thread.
        ClientPlayNetworking.registerGlobalReceiver(WildBattleNetwork.OPEN_CONFIG_SCREEN_TYPE, (payload, context) ->
                context.client().execute(() -> WildBattleNetwork.handleOpenConfigScreenClient(payload)));
    }

    /**
     * This sends over the client's own connection, so it is meant for client-side callers with a
     * registered client-to-server payload such as the preset requests.
     */
    public static void sendToServer(class_8710 payload) {
        ClientPlayNetworking.send(payload);
    }

    /**
     * This targets one player's connection. Only the open-config-screen payload is registered in
     * the server-to-client direction above.
     */
    public static void sendToPlayer(class_3222 player, class_8710 payload) {
        ServerPlayNetworking.send(player, payload);
    }
}
