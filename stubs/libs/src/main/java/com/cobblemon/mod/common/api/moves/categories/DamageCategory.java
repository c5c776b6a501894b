// Stand-in for Cobblemon's DamageCategory, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.moves.categories;

/** Physical, special or status; the instances are in {@link DamageCategories}. */
public final class DamageCategory {
    private final String name;

    DamageCategory(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
