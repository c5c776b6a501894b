/*
 * Static networking entry points that let shared code register and send packets without naming a
 * loader. Each method forwards its arguments unchanged to the matching method of the Fabric class
 * NetworkHelperImpl.
 */
package com.github.ralvivel.wildbattleapi.platform;

import com.github.ralvivel.wildbattleapi.platform.fabric.NetworkHelperImpl;

import dev.architectury.injectables.annotations.ExpectPlatform;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class NetworkHelper {
    private NetworkHelper() {}

    @ExpectPlatform
    public static void registerPackets() {
        NetworkHelperImpl.registerPackets();
    }

    @ExpectPlatform
    public static void registerClientPackets() {
        NetworkHelperImpl.registerClientPackets();
    }

    @ExpectPlatform
    public static void sendToServer(class_8710 payload) {
        NetworkHelperImpl.sendToServer(payload);
    }

    @ExpectPlatform
    public static void sendToPlayer(class_3222 player, class_8710 payload) {
        NetworkHelperImpl.sendToPlayer(player, payload);
    }
}
