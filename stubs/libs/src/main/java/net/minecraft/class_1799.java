// Stand-in for Minecraft's ItemStack (intermediary class_1799), for building and running the mod outside the game.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** A stack of one item; the empty stack holds none. */
public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(null);

    @Nullable private final class_1792 item;

    public class_1799(@Nullable class_1792 item) {
        this.item = item;
    }

    /** isEmpty */
    public boolean method_7960() {
        return item == null;
    }

    /** getItem */
    @Nullable
    public class_1792 method_7909() {
        // Null when empty, where Minecraft returns air.
        return item;
    }
}
