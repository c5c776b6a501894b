// Stand-in for FML's FMLClientSetupEvent, for building and running the mod outside the game.
package net.neoforged.fml.event.lifecycle;

/** Posted to each mod's bus on the physical client, after common setup. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
