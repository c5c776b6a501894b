// Stand-in for Cobblemon's ElementalType, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.types;

/** One of the 18 types; the instances are in {@link ElementalTypes}. */
public final class ElementalType {
    private final String name;

    ElementalType(String name) {
        this.name = name;
    }

    /** The lower-case name, e.g. "fire". */
    public String getName() {
        return name;
    }

    /** The id Showdown knows the type by: the name. */
    public String getShowdownId() {
        return name;
    }
}
