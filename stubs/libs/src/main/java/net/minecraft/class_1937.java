// Stand-in for Minecraft's World / Level (intermediary class_1937), for building and running the mod outside the game.
package net.minecraft;

/** A world an entity stands in; the server's worlds are {@link class_3218}. */
public class class_1937 {
}
