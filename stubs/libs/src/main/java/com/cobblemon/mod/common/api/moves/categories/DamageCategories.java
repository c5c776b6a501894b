// Stand-in for Cobblemon's DamageCategories, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.moves.categories;

/** The three damage categories (a Kotlin object: reached through {@link #INSTANCE}). */
public final class DamageCategories {
    public static final DamageCategories INSTANCE = new DamageCategories();

    private final DamageCategory physical = new DamageCategory("physical");
    private final DamageCategory special = new DamageCategory("special");
    private final DamageCategory status = new DamageCategory("status");

    private DamageCategories() {
    }

    public DamageCategory getPHYSICAL() {
        return physical;
    }

    public DamageCategory getSPECIAL() {
        return special;
    }

    public DamageCategory getSTATUS() {
        return status;
    }
}
