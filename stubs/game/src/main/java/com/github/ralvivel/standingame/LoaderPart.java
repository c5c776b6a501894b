// Stand-in for a mod loader's part in starting the game (Fabric Loader, NeoForge's FML), for running the mod outside the game.
package com.github.ralvivel.standingame;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixins;

/** What the game asks of its mod loader; one loader part per platform. */
abstract class LoaderPart {
    abstract String name();

    /** Reads the mod's metadata, has its mixins applied and starts the mod, on the physical client or a dedicated server. */
    abstract void load(boolean client) throws Exception;

    /** The server starts: the mod registers its commands with the server's dispatcher. */
    abstract void registerCommands(CommandDispatcher<class_2168> dispatcher);

    /** The mod's config screen, as the loader's mod list opens it over that screen. */
    abstract class_437 configScreen(class_437 parent);

    /** The player joins the server (the client, if any, is in game as that player); an operator has permission level 4. */
    abstract class_3222 join(String name, boolean op, boolean client);

    /** A metadata file of the mod, read from the classpath. */
    static String metadata(String path) throws IOException {
        try (InputStream in = LoaderPart.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("No " + path + " on the classpath: the mod is missing");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Hands a mixin config of the mod to Mixin before any class it changes is loaded; the mixin agent
     * the game runs with then applies it to those classes as they load.
     */
    static void addMixinConfig(String config) {
        Mixins.addConfiguration(config);
        System.out.println("[loader] Mixin config " + config + " added");
    }
}
