// Stand-in for Minecraft's CustomPacketPayload (Mojang name), for building and running the mod outside the game.
package net.minecraft.network.protocol.common.custom;

/**
 * A mod's own network payload, under the Mojang name the NeoForge code uses. The intermediary
 * {@code class_8710}, the same interface in the game, extends it, so the mod's payloads are both.
 */
public interface CustomPacketPayload {
}
