// Stand-in for Minecraft's Item (intermediary class_1792), for building and running the mod outside the game.
package net.minecraft;

/** A kind of item; its id is the one it was registered under in {@link class_7923#field_41178}. */
public class class_1792 {
}
