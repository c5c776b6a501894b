// Stand-in for Minecraft's CommandRegistryAccess / CommandBuildContext (intermediary class_7157), for building and running the mod outside the game.
package net.minecraft;

/** Handed to command registration callbacks; the mod reads nothing from it. */
public interface class_7157 {
}
