// Stand-in for Minecraft's RegistryEntry / Holder (intermediary class_6880), for building and running the mod outside the game.
package net.minecraft;

import java.util.Optional;
import java.util.Set;

/** An entry of a registry, known by its key and the tags it is in. */
public final class class_6880<T> {
    private final class_5321<T> key;
    private final Set<class_6862<T>> tags;

    public class_6880(class_5321<T> key, Set<class_6862<T>> tags) {
        this.key = key;
        this.tags = Set.copyOf(tags);
    }

    /** getKey */
    public Optional<class_5321<T>> method_40230() {
        // Never empty here, unlike a direct entry.
        return Optional.of(key);
    }

    /** isIn: whether the entry is in a tag. */
    public boolean method_40220(class_6862<T> tag) {
        return tags.contains(tag);
    }
}
