// Stand-in for Mod Menu's ModMenuApi, for building and running the mod outside the game.
package com.terraformersmc.modmenu.api;

/** The "modmenu" entry point of a mod. */
public interface ModMenuApi {
    /** The factory of the mod's config screen; none by default. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
