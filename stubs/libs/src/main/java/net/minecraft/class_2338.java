// Stand-in for Minecraft's BlockPos (intermediary class_2338), for building and running the mod outside the game.
package net.minecraft;

/** The position of a block. */
public record class_2338(int x, int y, int z) {
}
