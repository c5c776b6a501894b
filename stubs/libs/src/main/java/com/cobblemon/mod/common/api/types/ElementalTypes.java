// Stand-in for Cobblemon's ElementalTypes, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.types;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** The 18 types. */
public final class ElementalTypes {
    public static final ElementalType NORMAL = new ElementalType("normal");
    public static final ElementalType FIRE = new ElementalType("fire");
    public static final ElementalType WATER = new ElementalType("water");
    public static final ElementalType GRASS = new ElementalType("grass");
    public static final ElementalType ELECTRIC = new ElementalType("electric");
    public static final ElementalType ICE = new ElementalType("ice");
    public static final ElementalType FIGHTING = new ElementalType("fighting");
    public static final ElementalType POISON = new ElementalType("poison");
    public static final ElementalType GROUND = new ElementalType("ground");
    public static final ElementalType FLYING = new ElementalType("flying");
    public static final ElementalType PSYCHIC = new ElementalType("psychic");
    public static final ElementalType BUG = new ElementalType("bug");
    public static final ElementalType ROCK = new ElementalType("rock");
    public static final ElementalType GHOST = new ElementalType("ghost");
    public static final ElementalType DRAGON = new ElementalType("dragon");
    public static final ElementalType DARK = new ElementalType("dark");
    public static final ElementalType STEEL = new ElementalType("steel");
    public static final ElementalType FAIRY = new ElementalType("fairy");

    private static final List<ElementalType> ALL = List.of(NORMAL, FIRE, WATER, GRASS, ELECTRIC, ICE, FIGHTING, POISON,
        GROUND, FLYING, PSYCHIC, BUG, ROCK, GHOST, DRAGON, DARK, STEEL, FAIRY);

    private ElementalTypes() {
    }

    /** The type of that name, in any case; null for none. */
    @Nullable
    public static ElementalType get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return ALL.stream().filter(type -> type.getName().equals(key)).findFirst().orElse(null);
    }
}
