// Stand-in for Minecraft's TagKey (intermediary class_6862), for building and running the mod outside the game.
package net.minecraft;

/** A tag of a registry: its registry's key and the tag's id. */
public record class_6862<T>(class_5321<? extends class_2378<T>> registry, class_2960 id) {
    /** of / create */
    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return new class_6862<>(registry, id);
    }
}
