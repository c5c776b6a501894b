// Stand-in for NeoForge's IConfigScreenFactory, for building and running the mod outside the game.
package net.neoforged.neoforge.client.gui;

import net.minecraft.class_437;
import net.neoforged.fml.ModContainer;

/**
 * The extension point a mod registers on its container so that NeoForge's mod list can open its
 * config screen. Minecraft's Screen stands here under its intermediary name, the one the screen
 * stand-in has; in the game NeoForge and the mod both see it as Mojang's {@code Screen}.
 */
@FunctionalInterface
public interface IConfigScreenFactory {
    /** The mod's config screen, over the mod list screen it returns to. */
    class_437 createScreen(ModContainer container, class_437 modListScreen);
}
