// Stand-in for Fabric Loader's part in starting the game, for running the mod outside the game.
package com.github.ralvivel.standingame;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.class_437;
import net.minecraft.class_7157;

/**
 * Reads {@code fabric.mod.json}, adds its mixin configs, calls the {@code main} entry points, then on
 * the client the {@code client} ones; the {@code modmenu} entry point gives the config screen.
 */
final class FabricLoaderPart extends LoaderPart {
    private JsonObject metadata;

    @Override
    String name() {
        return "Fabric";
    }

    @Override
    void load(boolean client) throws Exception {
        metadata = JsonParser.parseString(metadata("fabric.mod.json")).getAsJsonObject();
        System.out.println("[fabric] Loading mod " + metadata.get("id").getAsString() + " " + metadata.get("version").getAsString());
        // Fabric Loader also accepts objects (config, environment) here; this stub reads only
        // plain names.
        for (JsonElement config : array(metadata, "mixins")) {
            addMixinConfig(config.getAsString());
        }
        for (Object main : entryPoints("main")) {
            ((ModInitializer) main).onInitialize();
        }
        if (client) {
            for (Object clientEntry : entryPoints("client")) {
                ((ClientModInitializer) clientEntry).onInitializeClient();
            }
        }
    }

    @Override
    void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        // The mod reads neither the registry access nor the environment (dedicated or integrated).
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() { }, null);
    }

    @Override
    class_437 configScreen(class_437 parent) {
        try {
            return ((ModMenuApi) entryPoints("modmenu").getFirst()).getModConfigScreenFactory().create(parent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    class_3222 join(String name, boolean op, boolean client) {
        class_3222 player = new class_3222(name, op ? 4 : 0);
        if (client) {
            ClientPlayNetworking.connect(player);
        }
        return player;
    }

    /** The entry points of that kind, each a new instance of the class named. */
    private List<Object> entryPoints(String kind) throws ReflectiveOperationException {
        List<Object> instances = new ArrayList<>();
        for (JsonElement name : array(metadata.getAsJsonObject("entrypoints"), kind)) {
            System.out.println("[fabric] Entry point " + kind + ": " + name.getAsString());
            // Fabric Loader also accepts field and method references; here only classes with
            // no-argument constructors.
            instances.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return instances;
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }
}
