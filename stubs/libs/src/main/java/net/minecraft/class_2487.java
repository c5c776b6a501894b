// Stand-in for Minecraft's NbtCompound / CompoundTag (intermediary class_2487), for building and running the mod outside the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Named values, as saved with a Pokémon or an entity. */
public class class_2487 {
    private final Map<String, Object> values = new HashMap<>();

    /** putBoolean */
    public void method_10556(String key, boolean value) {
        values.put(key, value);
    }

    /** getBoolean: false when the key is missing or holds no boolean. */
    public boolean method_10577(String key) {
        return values.get(key) instanceof Boolean bool && bool;
    }
}
