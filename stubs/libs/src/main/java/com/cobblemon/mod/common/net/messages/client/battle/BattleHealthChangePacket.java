// Stand-in for Cobblemon's BattleHealthChangePacket, for building and running the mod outside the game.
package com.cobblemon.mod.common.net.messages.client.battle;

/** Tells that the Pokémon at a position changed its health. */
public class BattleHealthChangePacket {
    private final float newHealth;

    public BattleHealthChangePacket(float newHealth) {
        this.newHealth = newHealth;
    }

    public float getNewHealth() {
        return newHealth;
    }
}
