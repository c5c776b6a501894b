// Stand-in for Mod Menu's ConfigScreenFactory, for building and running the mod outside the game.
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

/** Builds a mod's config screen over the screen it is opened from. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends class_437> {
    S create(class_437 parent);
}
