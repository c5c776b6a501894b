// Stand-in for NeoForge's Dist, for building and running the mod outside the game.
package net.neoforged.api.distmarker;

/** The physical side the game runs on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
