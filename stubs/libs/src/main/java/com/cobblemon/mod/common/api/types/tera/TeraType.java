// Stand-in for Cobblemon's TeraType, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.types.tera;

/** The type a Pokémon takes when it terastallizes, by its Showdown id ("fire", …, "stellar"). */
public record TeraType(String showdownId) {
}
