// Stand-in for Cobblemon's PassActionResponse, for building and running the mod outside the game.
package com.cobblemon.mod.common.battles;

/** Passes the turn. */
public final class PassActionResponse extends ShowdownActionResponse {
    public static final PassActionResponse INSTANCE = new PassActionResponse();

    private PassActionResponse() {
    }

    @Override
    public String toShowdownString() {
        return "pass";
    }
}
