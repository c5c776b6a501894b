// Stand-in for Fabric Loader's ClientModInitializer, for building and running the mod outside the game.
package net.fabricmc.api;

/** The "client" entry point of a mod, called on the physical client after the "main" ones. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
