// Stand-in for Minecraft's RegistryKeys / Registries (intermediary class_7924), for building and running the mod outside the game.
package net.minecraft;

public final class class_7924 {
    /** BIOME */
    public static final class_5321<class_2378<class_1959>> field_41236 =
        class_5321.method_29180(class_2960.method_60655("minecraft", "worldgen/biome"));

    private class_7924() {
    }
}
