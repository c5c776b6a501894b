// Stand-in for FML's FMLCommonSetupEvent, for building and running the mod outside the game.
package net.neoforged.fml.event.lifecycle;

/** Posted to each mod's bus for the setup both sides share. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
