// Stand-in for Cobblemon's Stats, for building and running the mod outside the game.
package com.cobblemon.mod.common.api.pokemon.stats;

import org.jetbrains.annotations.Nullable;

/** The standard stats, and the accuracy and evasion stages of battle. */
public enum Stats implements Stat {
    HP("hp"),
    ATTACK("atk"),
    DEFENCE("def"),
    SPECIAL_ATTACK("spa"),
    SPECIAL_DEFENCE("spd"),
    SPEED("spe"),
    EVASION("evasion"),
    ACCURACY("accuracy");

    public static final Companion Companion = new Companion();

    private final String showdownId;

    Stats(String showdownId) {
        this.showdownId = showdownId;
    }

    public static final class Companion {
        private Companion() {
        }

        /** The stat with that Showdown id or name, in any case; null for none. */
        @Nullable
        public Stat getStat(String identifier) {
            for (Stats stat : values()) {
                if (stat.showdownId.equalsIgnoreCase(identifier) || stat.name().equalsIgnoreCase(identifier)) {
                    return stat;
                }
            }
            return null;
        }
    }
}
