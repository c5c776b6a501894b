// Stand-in for Cobblemon's ShowdownActionResponse, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

/** An answer to a choice request, as the battle engine reads it. */
public abstract class ShowdownActionResponse {
    public abstract String toShowdownString();
}
