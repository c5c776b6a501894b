// Stand-in for Minecraft's Player (Mojang name), for building and running the mod outside the game.
package net.minecraft.world.entity.player;

/** A player, on the client or the server side. */
public interface Player {
}
