// Stand-in for Minecraft's Entity (intermediary class_1297), for building and running the mod outside the game.
package net.minecraft;

/** Something standing in a world at a block position. */
public class class_1297 {
    private final class_1937 world;
    private final class_2338 pos;

    public class_1297(class_1937 world, class_2338 pos) {
        this.world = world;
        this.pos = pos;
    }

    /** getWorld */
    public class_1937 method_37908() {
        return world;
    }

    /** getBlockPos */
    public class_2338 method_24515() {
        return pos;
    }
}
