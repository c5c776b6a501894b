package com.github.ralvivel.wildbattleapi.neoforge.client;

import com.github.ralvivel.wildbattleapi.client.WildBattleDifficultyScreen;

import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Lets NeoForge's mod list open the difficulty screen as this mod's config screen.
 */
public final class ConfigScreenProvider {
    private ConfigScreenProvider() {
    }

    /**
     * Call from this mod's client setup work, while its container is the active one.
     */
    public static void register() {
        // Each open builds a new screen from the current config, with the mod list screen as the
        // parent for Done.
        ModLoadingContext.get().getActiveContainer().registerExtensionPoint(
                IConfigScreenFactory.class,
                (container, parent) -> new WildBattleDifficultyScreen(parent));
    }
}
