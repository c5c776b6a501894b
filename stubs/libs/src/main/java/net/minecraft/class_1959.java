// Stand-in for Minecraft's Biome (intermediary class_1959), for building and running the mod outside the game.
package net.minecraft;

public class class_1959 {
}
